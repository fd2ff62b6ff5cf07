package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** One-argument callback on {@code target}, chosen by {@code kind}. */
public final class PhoneServerFunctionDispatch implements Function1 {
    public final Object target;
    public final int kind;
    public PhoneServerFunctionDispatch(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
    @Override public final Object invoke(Object p1) {
        // kind 0 needs a String target and a String argument. Every other kind needs a
        // PhoneServerUi target and an a_2 argument.
        switch (kind) {
            case 0:
                return PhoneServerSession.applyStringPair((String) target, (String) p1);
            default:
                return PhoneServerUi.runUnderImeLock((PhoneServerUi) target, (Function0) p1);
        }
    }
}
