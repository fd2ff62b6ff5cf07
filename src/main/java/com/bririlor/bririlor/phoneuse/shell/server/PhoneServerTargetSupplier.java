package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.ScheduledFuture;

/** Callback without arguments on {@code target}, chosen by {@code kind}. */
public final class PhoneServerTargetSupplier implements Function0 {
    public final Object target;
    public final int kind;
    public PhoneServerTargetSupplier(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    @Override public final Object invoke() {
        // kind 0 needs a PhoneServerArguments target. Any other kind needs a ScheduledFuture, cast
        // as a raw type.
        switch (kind) {
            case 0:
                return PhoneServerSession.fromArguments((PhoneServerArguments) target);
            default:
                return PhoneServerUi.cancelFuture((ScheduledFuture) target);
        }
    }
}
