package app.status

import app.runtime.DeliveryEntry
import io.flutter.plugin.common.EventChannel.EventSink

/**
 * The Codex process-state event stream: the attached sink, and the last exit event, kept so a sink
 * that attaches later (or a getState call) still learns how the last generation ended. sink and
 * lastExit are read and written under lock; emitter does the actual delivery to a sink.
 */
class StatusChannel(val emitter: Emitter) {
    fun interface Emitter {
        fun emit(sink: EventSink, payload: Map<String, Any?>)
    }

    val lock = Any()
    var sink: EventSink? = null
    var lastExit: DeliveryEntry? = null

    /** Sends the exit event's full map to the sink and marks the entry delivered. */
    fun deliverExit(entry: DeliveryEntry, target: EventSink) {
        emitter.emit(target, entry.state.toMap())
        entry.delivered = true
    }
}
