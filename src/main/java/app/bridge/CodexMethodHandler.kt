/*
 * Handles one Flutter channel role chosen by kind: kind 0 routes method calls, and every other
 * kind treats the second argument as an event sink to attach when non-null or detach when null.
 * Method calls parse their arguments and pass the Result to a task on a new thread; isRunning and
 * unknown methods are answered on the calling thread. Sink kinds record the sink on holder, then
 * swap it into the CodexProcessManager in holder.lock under the lock that guards the matching
 * backlog.
 */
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
 * kind is fixed at construction and invoke casts p1 and p2 by it, so a mismatched kind and
 * argument pair fails with ClassCastException.
 */
class CodexMethodHandler(
    @JvmField val holder: SessionState,
    @JvmField val kind: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> {
                val call = p1 as MethodCall
                val result = p2 as MethodChannel.Result
                val method = call.method
                if (method == null) {
                    result.notImplemented()
                } else {
                    when (method) {
                        "start" -> {
                            // Missing binaryPath and codexHome become empty strings and a missing
                            // extraArgs an empty list, while workingDir and environment stay null;
                            // nothing is validated here.
                            val binaryPath = call.argument<String>("binaryPath") ?: ""
                            val codexHome = call.argument<String>("codexHome") ?: ""
                            val workingDir = call.argument<String>("workingDir")
                            val extraArgs = call.argument<List<*>>("extraArgs") ?: emptyList<Any?>()
                            val environment = call.argument<Map<*, *>>("environment")
                            // This branch never answers result itself; the task receives it, so
                            // the channel reply comes from that thread.
                            Thread(ProcessStartTask(result, holder, binaryPath, codexHome, workingDir, extraArgs, environment)).start()
                        }
                        "stop" -> {
                            // The channel codec may decode the generation as Integer or Long, so
                            // any Number is accepted and widened to Long; when absent it stays
                            // null.
                            val expectedGeneration = call.argument<Number?>("expectedGeneration")?.toLong()
                            Thread(DispatchTask(result,holder,expectedGeneration, 3)).start()
                        }
                        "getState" -> Thread(TaskDispatcher(5, result, holder)).start()
                        "isRunning" -> result.success((holder.lock as CodexProcessManager).spawned.get())
                        "writeStdin" -> {
                            val line = call.argument<String>("line") ?: ""
                            val expectedGeneration = call.argument<Number?>("expectedGeneration")?.toLong()
                            val appConversationId = call.argument<String>("appConversationId")
                            val clientTurnUuid = call.argument<String>("clientTurnUuid")
                            // Unlike start, result is the last constructor argument here.
                            Thread(StdinWriteTask2(holder,expectedGeneration,line, appConversationId, clientTurnUuid,result)).start()
                        }
                        else ->  result.notImplemented()
                    }
                }
            }
            // Kinds 1 to 3 attach or detach an event sink; on attach, buffered events are flushed to it first.
            1 -> {
                val sink = p2 as EventChannel.EventSink?
                holder.primitiveSet = sink
                val manager = holder.lock as CodexProcessManager
                if (sink != null) {
                    // Copy, clear, replay and sink assignment happen in one hold of streamLock, so
                    // code that also takes streamLock sees either the old backlog or the new sink.
                    // Example: three buffered events are copied, the buffer is emptied with count
                    // and totalBytes reset to zero, the three are sent in order, then the sink is
                    // installed.
                    synchronized(manager.streamLock) {
                        val buffer =  manager.outputBuffer
                        val entries = buffer.entries
                        @Suppress("UNCHECKED_CAST")
                        val events = entries.toList() as List<TelemetryEvent>
                        entries.clear()
                        buffer.count = 0
                        buffer.totalBytes = 0L
                        for (event in events) {
                            @Suppress("UNCHECKED_CAST")
                            manager.sendToSink(sink, event.toAttributes() as Map<String, Any?>)
                        }
                        manager.sink = sink
                    }
                } else {
                    // Detaching still takes streamLock so it cannot interleave with a replay in
                    // progress.
                    synchronized(manager.streamLock) {
                        manager.sink = null
                    }
                }
            }
            2 -> {
                val sink = p2 as EventChannel.EventSink?
                holder.owner = sink
                val manager = holder.lock as CodexProcessManager
                if (sink != null) {
                    synchronized(manager.bufferLock) {
                        // pendingLines is read in place rather than copied, with bufferLock held
                        // for the whole loop.
                        for (pending in manager.pendingLines) {
                            // Each pending pair is sent as its line plus processGeneration.
                            manager.sendToSink(sink, mapOf("line" to pending.first, "processGeneration" to pending.second))
                        }
                        // This clear and the sink assignment are reached only after every send
                        // returns. If a send throws, the buffer stays and statusSink is left
                        // unchanged.
                        manager.pendingLines.clear()
                        manager.statusSink = sink
                    }
                } else {
                    synchronized(manager.bufferLock) {
                        manager.statusSink = null
                    }
                }
            }
            else -> {
                val sink = p2 as EventChannel.EventSink?
                holder.config = sink
                val channel = (holder.lock as CodexProcessManager).statusChannel
                // On attach the last recorded exit is delivered again to the new sink; lastExit is
                // not cleared, so each later attach receives it too.
                synchronized(channel.lock) {
                    channel.sink = sink
                    if (sink != null) {
                        val lastExit = channel.lastExit
                        if (lastExit != null) {
                            channel.deliverExit(lastExit, sink)
                        }
                    }
                }
            }
        }
        return Unit
    }
}
