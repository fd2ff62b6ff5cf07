package app.bridge

import S6.p_2
import app.core.SessionState
import app.runtime.AgentSession
import app.runtime.RuntimeSupport
import app.tasks.ConfigTask
import java.io.File
import java.io.Serializable
import s6.g_2
import s6.m_2
import s6.o_2

class CommandDispatcher(
    @JvmField val owner: SessionState,
    @JvmField val kind: Int,
) : p_2 {
    override fun c(p1: Any?, p2: Any?): Any? {
        if (kind == 0) {
            val result = p2 as o_2
            val session = owner.agentSession as AgentSession
            val call = p1 as m_2
            when (call.a) {
                "start" -> {
                    val projectPath = call.a<String>("projectPath").orEmpty()
                    val args = call.a<List<String>>("extraArgs") ?: emptyList()
                    val environment = call.a<Map<String, String>>("environment")
                    Thread(TaskRunner(result, owner, projectPath, args, environment, 0)).start()
                }
                "cloneRepo" -> {
                    val repoUrl = call.a<String>("repoUrl").orEmpty()
                    val projectName = call.a<String>("projectName").orEmpty()
                    val timeoutMs = call.a<Number>("timeoutMs")?.toLong() ?: 300_000L
                    Thread(CloneRepoRunnable(timeoutMs, owner, repoUrl, projectName, result)).start()
                }
                "generateSshKey" -> {
                    val timeoutMs = call.a<Number>("timeoutMs")?.toLong() ?: 30_000L
                    Thread(SshKeyTask(0, timeoutMs, result, owner)).start()
                }
                "checkSshPublicKey" -> result.c(File(session.sessionState.sshDir(), "id_bririlor.pub").exists())
                "stop" -> {
                    val expectedGeneration = call.a<Number>("expectedGeneration")?.toLong()
                    Thread(StateTask(result, owner, expectedGeneration, 1)).start()
                }
                "interrupt" -> {
                    val expectedGeneration = call.a<Number>("expectedGeneration")?.toLong()
                    Thread(StateTask(result, owner, expectedGeneration, 0)).start()
                }
                "writeStdin" -> {
                    val text = call.a<String>("data").orEmpty()
                    val turnId = call.a<String>("turnId")
                    val conversationId = call.a<String>("appConversationId")
                    val clientTurnUuid = call.a<String>("clientTurnUuid")
                    Thread(StdinTask(
                        owner,
                        text,
                        turnId,
                        conversationId,
                        clientTurnUuid,
                        result,
                    )).start()
                }
                "isRunning" -> result.c(session.running.get())
                "getState" -> Thread(ConfigTask(4, result, owner)).start()
                else -> result.a()
            }
            return Unit
        }

        if (kind == 1) {
            val sink = p2 as g_2?
            owner.replaySink = sink
            val session = owner.agentSession as AgentSession
            if (sink == null) {
                synchronized(session.outputLock) { session.stdoutSink = null }
            } else {
                synchronized(session.outputLock) {
                    // Replay output buffered while no listener was attached.
                    for (entry in session.pendingOutput) {
                        RuntimeSupport.postIfNotNull(
                            "process_stdout_replay",
                            sink,
                            mapOf(
                                "line" to entry.first,
                                "processGeneration" to entry.second,
                            ) as Serializable,
                        )
                    }
                    session.pendingOutput.clear()
                    session.stdoutSink = sink
                }
            }
            return Unit
        }

        if (kind == 2) {
            val sink = p2 as g_2?
            owner.configSink = sink
            (owner.agentSession as AgentSession).stateSink = sink
            return Unit
        }

        val sink = p2 as g_2?
        owner.stopSink = sink
        (owner.agentSession as AgentSession).stopSink = sink
        return Unit
    }
}
