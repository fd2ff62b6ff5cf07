package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function0;

import java.io.ByteArrayOutputStream;

/** Runs a three-argument callback, chosen by {@code kind}. */
public final class PhoneServerTripleRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;
    public PhoneServerTripleRunnable(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
    @Override public final void run() {
        // Argument order depends on kind: 0 takes (task, session, surface), and any other kind
        // takes (Process, ui, buffer). Wrong types throw ClassCastException.
        switch (kind) {
            case 0:
                PhoneServerSession.runOnSurface((Function0) first, (PhoneServerSession) second, (PhoneServerUiSurface) third);
                return;
            default:
                PhoneServerUi.readCommandOutput((Process) first, (PhoneServerUi) second, (ByteArrayOutputStream) third);
                return;
        }
    }
}
