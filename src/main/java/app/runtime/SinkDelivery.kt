package app.runtime

import io.flutter.plugin.common.EventChannel.EventSink

/**
 * One event for a Flutter event sink, run on the main thread: kind 0 sends payload as a success
 * event.
 */
class SinkDelivery(val kind: Int, val sink: EventSink, val payload: Any?) : Runnable {
    override fun run() {
        sink.success(payload)
    }
}
