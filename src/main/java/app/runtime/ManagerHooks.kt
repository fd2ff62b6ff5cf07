package app.runtime

import app.diagnostics.DiagnosticsRecorder
import app.status.StatusChannel
import io.flutter.plugin.common.EventChannel.EventSink

/**
 * The Codex manager's two-argument hooks, chosen by kind: 0 is the identity store's report that
 * the recorded pid is this app's own process or its parent (never reclaimed; left as a
 * breadcrumb), any other value is the status channel's emitter, which sends through the manager's
 * sink delivery.
 */
class ManagerHooks(val manager: CodexProcessManager, val kind: Int) : (Long, String) -> Unit, StatusChannel.Emitter {
    override fun invoke(pid: Long, reason: String) {
        DiagnosticsRecorder.leaveBreadcrumb("engine_identity_own_pid", mapOf("pid" to pid, "reason" to reason))
    }

    override fun emit(sink: EventSink, payload: Map<String, Any?>) {
        manager.sendToSink(sink, payload)
    }
}
