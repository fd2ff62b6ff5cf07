/*
 * Detaching takes two steps per sink. The AgentSession's matching sink field is set to null only
 * if it still refers to the same object the SessionState holds; then the session's own field is
 * cleared regardless. The identity check leaves in place any different sink the AgentSession has
 * since been given. The primary sink is compared and cleared while holding the AgentSession's
 * outputLock; the config and owner sinks are compared without locking.
 */
package app.bridge;

import app.core.SessionState;
import app.runtime.AgentSession;
import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Detaches one sink of a session from its AgentSession: kind 0 the primary sink, 1 the config
 * sink, and any other value the owner sink.
 */
public final class FieldClearer implements Function1 {
    public final int kind;
    public final SessionState holder;

    public FieldClearer(SessionState holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    /**
     * The argument is ignored, and every kind returns Unit.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                clearPrimarySink();
                return Unit.INSTANCE;
            case 1:
                clearConfigSink();
                return Unit.INSTANCE;
            default:
                clearOwnerSink();
                return Unit.INSTANCE;
        }
    }

    private void clearPrimarySink() {
        SessionState state = this.holder;
        AgentSession processManager = (AgentSession) state.lock;
        EventChannel.EventSink eventSink = (EventChannel.EventSink) state.primitiveSet;
        // Held so that comparing and clearing stdoutSink is one step relative to other code that
        // locks outputLock.
        synchronized (processManager.outputLock) {
            if (processManager.stdoutSink == eventSink) {
                processManager.stdoutSink = null;
            }
        }
        // Cleared after the lock is released, and even when the AgentSession held another sink.
        state.primitiveSet = null;
    }

    private void clearConfigSink() {
        SessionState state = this.holder;
        AgentSession processManager = (AgentSession) state.lock;
        EventChannel.EventSink eventSink = (EventChannel.EventSink) state.config;
        if (processManager.stateSink == eventSink) {
            processManager.stateSink = null;
        }
        state.config = null;
    }

    private void clearOwnerSink() {
        SessionState state = this.holder;
        AgentSession processManager = (AgentSession) state.lock;
        EventChannel.EventSink eventSink = (EventChannel.EventSink) state.owner;
        if (processManager.stopSink == eventSink) {
            processManager.stopSink = null;
        }
        state.owner = null;
    }
}
