/*
 * Dispatches a two-argument call by its index: index 0 records an "orphan_self_pid_refused"
 * warning with the pid and match kind and returns Unit, and any other index passes an event sink
 * and event map to the session's forwardEvent and returns what that call returns.
 */
package app.runtime

import io.flutter.plugin.common.EventChannel.EventSink

class EventForwarder(val owner: AgentSession, val index: Int) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? {
        when (index) {
            0 -> {
                val targetPid = first as Long
                val matchKind = second as String
                // The safe-call chain skips recording when diagnostics or its writer is null, and
                // runCatching keeps a failing writer from escaping this call.
                runCatching {
                    owner.diagnostics.get()?.writer?.record(
                        "warn",
                        "native_process",
                        "orphan_self_pid_refused",
                        fields = mapOf("matchKind" to matchKind, "targetPid" to targetPid),
                    )
                }
                return Unit
            }
            else -> {
                val sink = first as EventSink
                @Suppress("UNCHECKED_CAST")
                val event = second as Map<String, Any?>
                return owner.forwardEvent(sink, event)
            }
        }
    }
}
