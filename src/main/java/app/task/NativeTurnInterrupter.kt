/*
 * Stops a running engine turn and reports the outcome as a result map. For provider kind 0 the
 * stop goes to the process manager. For any other kind, it writes a JSON-RPC turn/interrupt line
 * to the active app-server process, after checking under the manager's start lock and then the
 * session's own lock that the process generation and the conversation's current turn key still
 * match the target. The request is recorded as pending before the write and dropped again if the
 * write throws.
 */
package app.task

import android.content.Context
import app.runtime.CodexProcessManager
import app.runtime.ServiceHolder
import org.json.JSONObject

/**
 * providerKind selects the branch in interruptTurn: 0 delegates to the manager, and any other
 * value takes the Codex path.
 */
class NativeTurnInterrupter(
    private val context: Context,
    val providerKind: Int,
) {
    /** The handle EngineClients finds this engine's client by: the context its manager is held for. */
    val handle: Context get() = context

    /**
     * On the Codex path, a failure is a map with ok=false, an error text and, for most rejections,
     * an errorCode; a success carries ok=true, the process generation and the request id.
     */
    fun interruptTurn(target: NativeTurnStopTarget): Map<String, Any?> { return when (providerKind) {
        // Claude (kind 0): the turn stop is delegated to the process manager.
        0 -> ServiceHolder.getManager(context)
            .stopTurn(target.generation, target.key)
        // Codex: sends a JSON-RPC turn/interrupt line to the app-server's stdin.
        else -> {
            val threadId = target.engineSessionId
            val turnId = target.engineTurnId
            // Both ids must be non-blank; for example, a null engineTurnId yields
            // MISSING_ENGINE_IDS before any lock is taken.
            if (threadId.isNullOrBlank() || turnId.isNullOrBlank()) {
                return mapOf(
                    "ok" to false,
                    "errorCode" to "MISSING_ENGINE_IDS",
                    "error" to "Codex turn ids are not bound for this turn",
                )
            }
            val manager = ServiceHolder.getStore(context)
            val expectedGeneration = target.generation
            val expectedKey = target.key
            if (threadId.isBlank() || turnId.isBlank()) return mapOf(
                "ok" to false, "errorCode" to "MISSING_ENGINE_IDS",
                "error" to "Codex turn/interrupt requires the exact threadId and turnId",
            )
            // synchronized is inline, so each return inside it leaves interruptTurn and releases
            // the lock.
            val session = synchronized(manager.startLock) {
                val active = manager.activeProcess
                // A target from an earlier or absent process is refused, and the result reports
                // the live generation, or null when no process is active.
                if (active == null || active.generation != expectedGeneration) return mapOf(
                    "ok" to false,
                    "errorCode" to "STALE_GENERATION",
                    "processGeneration" to active?.generation,
                    "error" to "Codex turn/interrupt rejected for stale generation",
                )
                // The turn must still be the registry's current key for its conversation; a newer
                // turn in the same conversation makes this a STALE_TURN.
                if (expectedKey != null && manager.turnRegistry.currentKey(expectedKey.appConversationId) != expectedKey) return mapOf(
                    "ok" to false,
                    "errorCode" to "STALE_TURN",
                    "processGeneration" to active.generation,
                    "error" to "Codex turn/interrupt rejected for a turn that is no longer active",
                )
                if (active.stopping) return mapOf(
                    "ok" to false,
                    "error" to "Codex app-server generation ${active.generation} is stopping",
                    "processGeneration" to active.generation,
                )
                active
            }
            // State can change between releasing the start lock and taking the session lock, so
            // the stopping, identity and turn checks are repeated here.
            synchronized(session.lock) {
                if (session.stopping) {
                    return mapOf(
                        "ok" to false,
                        "error" to "Codex app-server generation ${session.generation} is stopping",
                        "processGeneration" to session.generation,
                    )
                }
                // This is an identity comparison, so a different process object is rejected even
                // if its generation number matches.
                val currentSession = manager.activeProcess
                if (currentSession !== session) return mapOf(
                    "ok" to false,
                    "errorCode" to "STALE_GENERATION",
                    "processGeneration" to currentSession?.generation,
                    "error" to "Codex turn/interrupt rejected for stale generation",
                )
                if (expectedKey != null && manager.turnRegistry.currentKey(expectedKey.appConversationId) != expectedKey) return mapOf(
                    "ok" to false,
                    "errorCode" to "STALE_TURN",
                    "processGeneration" to session.generation,
                    "error" to "Codex turn/interrupt rejected for a turn that is no longer active",
                )
                // The id draws on the manager's shared counter; for example, a counter at 7 yields
                // native-stop-8.
                val requestId = "native-stop-${manager.lastGeneration.incrementAndGet()}"
                // Pending entries are keyed by requestIdKey's form of the id, or by the raw id when
                // that returns null.
                val transportId = manager.requestIdKey(requestId) ?: requestId
                val frame = JSONObject()
                    .put("id", requestId)
                    .put("method", "turn/interrupt")
                    .put("params", JSONObject().put("threadId", threadId).put("turnId", turnId))
                    .toString()
                // The entry is written under pendingLock before the frame is sent, and
                // nativeInterruptPendingCount is kept equal to the map's size after each change.
                synchronized(manager.pendingLock) {
                    session.nativeInterruptRequests[transportId] = requestId
                    session.nativeInterruptPendingCount = session.nativeInterruptRequests.size
                }
                // The frame goes out as one newline-terminated JSON line, followed by a flush.
                return try {
                    val outputStream = session.process.outputStream
                    outputStream.write(frame.toByteArray())
                    outputStream.write("\n".toByteArray())
                    outputStream.flush()
                    mapOf(
                        "ok" to true,
                        "processGeneration" to session.generation,
                        "requestId" to requestId,
                    )
                } catch (e: Exception) {
                    // A failed write undoes the pending entry, so no request is left waiting on a
                    // frame that may not have reached the process.
                    synchronized(manager.pendingLock) {
                        session.nativeInterruptRequests.remove(transportId)
                        session.nativeInterruptPendingCount = session.nativeInterruptRequests.size
                    }
                    mapOf(
                        "ok" to false,
                        "error" to (e.message ?: "Codex turn/interrupt write failed"),
                        "processGeneration" to session.generation,
                    )
                }
            }
        }
    }
    }
}
