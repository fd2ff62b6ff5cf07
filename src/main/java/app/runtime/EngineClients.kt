package app.runtime

import android.content.Context

/**
 * The engines' own clients, found by the handle that each native turn interrupter holds: the
 * Claude CLI's process manager ([monitor]) and the Codex app-server's ([rcService]).
 */
object EngineClients {
    fun monitor(handle: Context): AgentSession = ServiceHolder.getManager(handle)

    fun rcService(handle: Context): CodexProcessManager = ServiceHolder.getStore(handle)
}
