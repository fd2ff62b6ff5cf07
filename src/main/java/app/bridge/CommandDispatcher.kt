/*
 * Routes Flutter platform traffic for one SessionState according to kind. Kind 0 handles method
 * calls, while kinds 1, 2 and any other value receive event-channel sinks for stdout, state and
 * stop events. Method calls that block start a new Thread running a worker that is given the
 * MethodChannel.Result to answer; quick queries answer inline. Each sink handler stores the sink
 * on both the SessionState and its AgentSession, and a null sink clears both.
 */
package app.bridge

import app.core.SessionState
import app.runtime.AgentSession
import app.runtime.RuntimeSupport
import app.runtime.SwitchCallback
import java.io.File
import java.io.Serializable
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CommandDispatcher(
    @JvmField val owner: SessionState,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 is the MethodCall for kind 0 and is ignored otherwise. p2 is the Result for kind 0, and
     * the sink or null for the other kinds.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind == 0) {
            val result = p2 as MethodChannel.Result
            val session = owner.agentSession as AgentSession
            val call = p1 as MethodCall
            when (call.method) {
                "start" -> {
                    // A missing projectPath becomes an empty string and missing extraArgs an empty
                    // list, while environment may stay null.
                    val projectPath = call.argument<String>("projectPath").orEmpty()
                    val args = call.argument<List<String>>("extraArgs") ?: emptyList()
                    val environment = call.argument<Map<String, String>>("environment")
                    Thread(TaskRunner(result, owner, projectPath, args, environment, 0)).start()
                }
                "cloneRepo" -> {
                    val repoUrl = call.argument<String>("repoUrl").orEmpty()
                    val projectName = call.argument<String>("projectName").orEmpty()
                    // A missing timeout defaults to 300000 ms, which is five minutes, for a clone.
                    // Any Number the channel sends is truncated to a Long.
                    val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 300_000L
                    Thread(CloneRepoRunnable(timeoutMs, owner, repoUrl, projectName, result)).start()
                }
                "generateSshKey" -> {
                    // Key generation gets a shorter default of 30000 ms.
                    val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 30_000L
                    Thread(SshKeyTask(0, timeoutMs, result, owner)).start()
                }
                "checkSshPublicKey" -> result.success(File(session.sessionState.sshDir(), "id_bririlor.pub").exists())
                "stop" -> {
                    // expectedGeneration is null when absent. Stop and interrupt share
                    // ProcessControlTask and differ only in the last argument: 1 for stop and 0
                    // for interrupt.
                    val expectedGeneration = call.argument<Number>("expectedGeneration")?.toLong()
                    Thread(StateTask(result, owner, expectedGeneration, 1)).start()
                }
                "interrupt" -> {
                    val expectedGeneration = call.argument<Number>("expectedGeneration")?.toLong()
                    Thread(StateTask(result, owner, expectedGeneration, 0)).start()
                }
                "writeStdin" -> {
                    // Missing data is sent as an empty string, while the three identifiers are
                    // passed on as null.
                    val text = call.argument<String>("data").orEmpty()
                    val turnId = call.argument<String>("turnId")
                    val conversationId = call.argument<String>("appConversationId")
                    val clientTurnUuid = call.argument<String>("clientTurnUuid")
                    Thread(StdinTask(
                        owner,
                        text,
                        turnId,
                        conversationId,
                        clientTurnUuid,
                        result,
                    )).start()
                }
                "isRunning" -> result.success(session.running.get())
                "getState" -> Thread { SwitchCallback(11, owner, result).invoke() }.start()
                else -> result.notImplemented()
            }
            return Unit
        }

        if (kind == 1) {
            // A null sink means the listener went away, so later output is no longer pushed to it.
            val sink = p2 as EventChannel.EventSink?
            owner.replaySink = sink
            val session = owner.agentSession as AgentSession
            if (sink == null) {
                synchronized(session.outputLock) { session.stdoutSink = null }
            } else {
                // Holding outputLock across the replay, the clear and the sink assignment keeps
                // these three steps together with respect to other code that takes the same lock.
                synchronized(session.outputLock) {
                    // Replay output buffered while no listener was attached.
                    for (entry in session.pendingOutput) {
                        // Each buffered entry is a pair of the output line and its process
                        // generation, sent as a map under the "process_stdout_replay" event.
                        RuntimeSupport.postIfNotNull(
                            "process_stdout_replay",
                            sink,
                            mapOf(
                                "line" to entry.first,
                                "processGeneration" to entry.second,
                            ) as Serializable,
                        )
                    }
                    // Clearing the buffer stops a later listener from receiving the same lines a
                    // second time.
                    session.pendingOutput.clear()
                    session.stdoutSink = sink
                }
            }
            return Unit
        }

        if (kind == 2) {
            val sink = p2 as EventChannel.EventSink?
            owner.configSink = sink
            (owner.agentSession as AgentSession).stateSink = sink
            return Unit
        }

        // Any kind other than 0, 1 or 2 is treated as the stop-event sink.
        val sink = p2 as EventChannel.EventSink?
        owner.stopSink = sink
        (owner.agentSession as AgentSession).stopSink = sink
        return Unit
    }
}

/** The dispatcher's names for the worker tasks it starts. */
private typealias CloneRepoRunnable = CloneRepoTask
private typealias SshKeyTask = DispatchTask
private typealias StateTask = ProcessControlTask
private typealias StdinTask = StdinWriteTask2
