package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function0;

/** Runs one of several callbacks on {@code target}, chosen by {@code kind}. */
public final class PhoneServerRunDispatch implements Runnable {
    public final Object target;
    public final int kind;
    public PhoneServerRunDispatch(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    @Override public final void run() {
        // target must match kind: 0 is a frame writer, 1 is a session, 2 is an a_2, and any other
        // value is a Runnable. A mismatch throws ClassCastException only when run() is called.
        switch (kind) {
            case 0:
                ((PhoneServerFrameWriter) target).pump();
                return;
            case 1:
                PhoneServerSession.runSession((PhoneServerSession) target);
                return;
            case 2:
                PhoneServerUi.runImeRetryTask((Function0) target);
                return;
            default:
                PhoneServerUi.runOnReclaimExecutor((Runnable) target);
                return;
        }
    }
}
