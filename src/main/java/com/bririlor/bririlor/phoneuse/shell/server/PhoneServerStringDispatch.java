package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function1;

/** Forwards a string to a process-group callback chosen by {@code kind}. */
public final class PhoneServerStringDispatch implements Function1 {
    public final PhoneServerProcessGroup group;
    public final int kind;
    public PhoneServerStringDispatch(PhoneServerProcessGroup group, int kind) {
        this.group = group;
        this.kind = kind;
    }
    @Override public final Object invoke(Object p1) {
        // Only kind 0 starts a group shell; every other kind applies a group line. p1 must be a
        // String, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                return PhoneServerFileChannel.startGroupShell(group, (String) p1);
            default:
                return PhoneServerSession.applyGroupLine(group, (String) p1);
        }
    }
}
