package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function0;

/** Supplier without captured state, chosen by {@code kind}. */
public final class PhoneServerNoArgDispatch implements Function0 {
    public final int kind;
    public PhoneServerNoArgDispatch(int kind) {
        this.kind = kind;
    }
    @Override public final Object invoke() {
        // Kinds 3 and 4 and the default build a new ArrayDeque on every call, with capacity 2, 4 and 3. Any
        // other kind, negative or above 4, gets 3.
        switch (kind) {
            case 0:
                return PhoneServerSession.supplyDefault();
            case 1:
                return PhoneServerUi.elapsedRealtimeMillis();
            case 2:
                return PhoneTreeBudget.Companion.currentUptimeMillis();
            case 3:
                return new kotlin.collections.ArrayDeque(2);
            case 4:
                return new kotlin.collections.ArrayDeque(4);
            default:
                return new kotlin.collections.ArrayDeque(3);
        }
    }
}
