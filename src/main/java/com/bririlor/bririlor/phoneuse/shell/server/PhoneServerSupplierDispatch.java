package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicBoolean;

/** Session callback without arguments; {@code kind} is set by the constructor used. */
public final class PhoneServerSupplierDispatch implements Function0 {
    /**
     * Holds the AtomicBoolean for kind 0 and the peer for kind 1. kind is final and set only by
     * the constructor that ran, so the cast in invoke() always matches value.
     */
    public final Object value;
    public final PhoneServerSession session;
    public final int kind;
    public PhoneServerSupplierDispatch(AtomicBoolean completed, PhoneServerSession session) {
        value = completed;
        this.session = session;
        kind = 0;
    }
    public PhoneServerSupplierDispatch(PhoneServerSession session, PhoneServerPeer connectionStream) {
        value = connectionStream;
        this.session = session;
        kind = 1;
    }
    @Override public final Object invoke() {
        switch (kind) {
            case 0:
                return PhoneServerSession.checkCompleted((AtomicBoolean) value, session);
            default:
                {
                    PhoneServerPeer sock = (PhoneServerPeer) value;
                    return PhoneServerSession.servePeer(session, sock);
                }
        }
    }
}
