package app.bridge;

import app.core.SessionState;
import app.runtime.ProcessManager;

/**
 * Detaches one sink of a session from its ProcessManager: kind 0 the primary sink, 1 the config
 * sink, and any other value the owner sink.
 */
public final class FieldClearer implements S6.l_2 {
    public final int kind;
    public final SessionState holder;

    public FieldClearer(SessionState holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                clearPrimarySink();
                return F6.i_2.a;
            case 1:
                clearConfigSink();
                return F6.i_2.a;
            default:
                clearOwnerSink();
                return F6.i_2.a;
        }
    }

    private void clearPrimarySink() {
        SessionState state = this.holder;
        ProcessManager processManager = (ProcessManager) state.lock;
        s6.g_2 eventSink = (s6.g_2) state.primitiveSet;
        synchronized (processManager.sinkLock) {
            // The manager field is cleared only while it still holds this session's sink. A sink
            // set by someone else since then stays in place.
            if (processManager.primarySink == eventSink) {
                processManager.primarySink = null;
            }
        }
        // The session's own reference is dropped in every case.
        state.primitiveSet = null;
    }

    private void clearConfigSink() {
        SessionState state = this.holder;
        ProcessManager processManager = (ProcessManager) state.lock;
        s6.g_2 eventSink = (s6.g_2) state.config;
        if (processManager.configSink == eventSink) {
            processManager.configSink = null;
        }
        state.config = null;
    }

    private void clearOwnerSink() {
        SessionState state = this.holder;
        ProcessManager processManager = (ProcessManager) state.lock;
        s6.g_2 eventSink = (s6.g_2) state.owner;
        if (processManager.ownerSink == eventSink) {
            processManager.ownerSink = null;
        }
        state.owner = null;
    }
}
