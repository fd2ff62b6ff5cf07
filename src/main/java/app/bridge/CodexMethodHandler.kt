package app.bridge

import app.core.SessionState
import app.galretec.dispatch.TaskDispatcher
import app.runtime.CodexProcessManager
import app.runtime.DeliveryEntry
import app.runtime.DispatchTask
import app.runtime.TelemetryEvent
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * kind 0 handles the method calls. The other kinds receive an EventSink in p2; a null sink means
 * detach.
 */
class CodexMethodHandler(
    @JvmField val holder: SessionState,
    @JvmField val kind: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> {
                val b1 = holder
                val o = p1 as MethodCall
                val o_ = p2 as MethodChannel.Result
                val a = o.method
                if (a == null) {
                    o_.notImplemented()
                } else {
                    when (a) {
                        "start" -> {
                            val s1 = o.argument<String>("binaryPath")
                            // A missing binaryPath or codexHome becomes an empty string.
                            // workingDir and environment stay nullable, and extraArgs defaults to
                            // an empty list.
                            val s2 = s1 ?: ""
                            val s3 = o.argument<String>("codexHome")
                            val s4 = s3 ?: ""
                            val s5 = o.argument<String>("workingDir")
                            val list = o.argument<List<*>>("extraArgs")
                            val list1 = list ?: emptyList<Any?>()
                            val map = o.argument<Map<*, *>>("environment")
                            // The start work runs on its own thread, and the result is answered
                            // from that task rather than from here.
                            Thread(ProcessStartTask(o_, b1, s2, s4, s5, list1, map)).start()
                        }
                        "stop" -> {
                            val g = o.argument<Number?>("expectedGeneration")
                            // If expectedGeneration is absent, it is passed on as null.
                            val l1 = g?.toLong()
                            Thread(DispatchTask(o_,b1,l1, 3)).start()
                        }
                        "getState" -> Thread(TaskDispatcher(5, o_, b1)).start()
                        "isRunning" -> o_.success((b1.lock as CodexProcessManager).spawned.get())
                        "writeStdin" -> {
                            val s1 = o.argument<String>("line")
                            val s2 = s1 ?: ""
                            val number = o.argument<Number?>("expectedGeneration")
                            val l1 = number?.toLong()
                            val s3 = o.argument<String>("appConversationId")
                            val s4 = o.argument<String>("clientTurnUuid")
                            Thread(StdinWriteTask2(b1,l1,s2, s3, s4,o_)).start()
                        }
                        else ->  o_.notImplemented()
                    }
                }
            }
            // Kinds 1 to 3 attach or detach an event sink; on attach, buffered events are flushed to it first.
            1 -> {
                val b1 = holder
                val g_ = p2 as EventChannel.EventSink?
                b1.primitiveSet = g_
                val b2 = b1.lock as CodexProcessManager
                if (g_ != null) {
                    val u_ = b2.streamLock
                    // The drain, the counter reset and the sink assignment share one streamLock
                    // hold. Buffered events go out in buffered order before the sink is published.
                    synchronized(u_) {
                        val w =  b2.outputBuffer
                        val h_ = w.entries
                        @Suppress("UNCHECKED_CAST")
                        val list = h_.toList() as List<TelemetryEvent>
                        h_.clear()
                        // count and totalBytes are zeroed to match the now-empty buffer.
                        w.count = 0
                        w.totalBytes = 0L
                        for (h_ in list) {
                            @Suppress("UNCHECKED_CAST")
                            b2.sendToSink(g_, h_.toAttributes() as Map<String, Any?>)
                        }
                        b2.sink = g_
                    }
                } else {
                    val u_ = b2.streamLock
                    synchronized(u_) {
                        b2.sink = null
                    }
                }
            }
            2 -> {
                val b1 = holder
                val g_ = p2 as EventChannel.EventSink?
                b1.owner = g_
                val b2 = b1.lock as CodexProcessManager
                if (g_ != null) {
                    val u_ = b2.bufferLock
                    synchronized(u_) {
                        val l = b2.pendingLines
                        for (d in l) {
                            val a = d.first as String
                            val b = (d.second as Number).toLong()
                            // Each pending pair is sent as its line plus processGeneration,
                            // widened to Long.
                            b2.sendToSink(g_, mapOf("line" to a, "processGeneration" to b))
                        }
                        // This clear and the sink assignment are reached only after every send
                        // returns. If a send throws, the buffer stays and statusSink is left
                        // unchanged.
                        b2.pendingLines.clear()
                        b2.statusSink = g_
                    }
                } else {
                    val u_ = b2.bufferLock
                    synchronized(u_) {
                        b2.statusSink = null
                    }
                }
            }
            else -> {
                val b1 = holder
                val g_ = p2 as EventChannel.EventSink?
                b1.config = g_
                val u_ = (b1.lock as CodexProcessManager).statusChannel
                synchronized(u_.lock) {
                    u_.sink = g_
                    if (g_ != null) {
                        // The pending entry is delivered, under the bus lock, only when a sink is
                        // attached. This branch does not clear it.
                        val e = u_.lastExit
                        if (e != null) {
                            u_.deliverExit(e, g_)
                        }
                    }
                }
            }
        }
        return Unit
    }
}
