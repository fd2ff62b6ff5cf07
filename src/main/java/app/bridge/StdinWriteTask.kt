/*
 * Writes one prompt line into the stdin of a running agent process and reports the outcome to a
 * Flutter method-channel result on the main thread. The task is a function object: the constructor
 * used picks the backend, and invoke dispatches once to either the Claude or the Codex path. Both
 * paths start the media runtime and IPC host and take a snapshot of the active process under the
 * manager's lock. They reject a missing, stopping or stale process, then check again under a
 * per-process lock just before writing. Ordinary failures come back as an ok/error map, not as a
 * channel error.
 */
package app.bridge

import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import app.core.SessionState
import app.diagnostics.DiagnosticsManager
import app.diagnostics.DiagnosticsRecorder
import app.phoneuse2.PhoneIpcHost
import app.runtime.AgentSession
import app.runtime.CodexProcessManager
import app.runtime.RegisteredState
import app.runtime.TurnStoppingResult
import app.runtime.RuntimeSupport
import app.task.StartResult
import app.task.TaskTurnKey
import app.task.TokenCodec
import app.transcode.MediaRequest
import android.content.Context
import android.os.SystemClock
import java.nio.charset.StandardCharsets

/**
 * Handler for `process#writeStdin`. Two backends:
 *  - Claude (`context.lock` is an [AgentSession]): snapshots the active process reference under
 *    [AgentSession.lock] and writes under that process's stdin write lock, so writes for the same
 *    process are serialized.
 *  - Codex (`context.lock` is a [CodexProcessManager]): registers the turn through
 *    [CodexProcessManager.trackTurnStart] under the process lock, then writes the prompt into the
 *    current process's stdin. On write failure, removes the pending turn.
 *
 * The resulting payload is handed to [reply] through [replyOnMain].
 */
internal class StdinWriteTask(
    private val context: SessionState,
    private val prompt: String,
    private val turnId: String?,
    private val sessionId: String?,
    private val generation: String?,
    private val reply: MethodResult,
) : () -> Unit {
    /**
     * Chosen at construction and read once by invoke; the primary constructor leaves it at
     * ClaudeImmediate.
     */
    private enum class WriteStdinDispatcher {
        ClaudeImmediate,
        CodexIo,
    }

    /**
     * Codex entry point: it takes a numeric generation and passes null as the string generation,
     * so the Claude turn-key path never sees it. Kotlin runs the property initializers below
     * inside the primary constructor call, before this body, so these assignments are not
     * overwritten by them.
     */
    constructor(
        context: SessionState,
        generation: Long?,
        prompt: String,
        turnId: String?,
        sessionId: String?,
        reply: MethodResult,
    ) : this(context, prompt, turnId, sessionId, null, reply) {
        this.numericGeneration = generation
        this.dispatcher = WriteStdinDispatcher.CodexIo
    }

    /**
     * Set only by the Codex constructor; when non-null it must equal the active Codex generation,
     * otherwise the write is refused as stale.
     */
    private var numericGeneration: Long? = null

    private var dispatcher = WriteStdinDispatcher.ClaudeImmediate

    /**
     * Runs on the caller's thread and blocks there on the locks and the stdin write; only the
     * reply is moved to the main thread.
     */
    override fun invoke() = when (dispatcher) {
        WriteStdinDispatcher.ClaudeImmediate -> writeClaudeStdin()
        WriteStdinDispatcher.CodexIo -> writeCodexStdin()
    }

    /**
     * Precondition: context.keyHandle is a Context and context.lock is an AgentSession, otherwise
     * the casts throw before any reply is posted.
     */
    private fun writeClaudeStdin() {
        MediaRequest.startRuntime(context.keyHandle as Context)
        PhoneIpcHost.start(context.keyHandle as Context)
        val manager = context.lock as AgentSession
        // Snapshot the active process reference under manager.lock; null means no process is running.
        val process = synchronized(manager.lock) {
            manager.activeProcess
        }
        val payload = if (process == null) {
            mapOf("ok" to false, "error" to "Claude process is not running")
        } else if (process.stopping) {
            mapOf(
                "ok" to false,
                "error" to "Claude process generation ${process.generation} is stopping",
                "processGeneration" to process.generation,
            )
        } else {
            // Build the turn key only when both the session id and the generation are present;
            // it is attached to the process when the write goes ahead.
            val turnKey = if (!sessionId.isNullOrBlank() && !generation.isNullOrBlank()) {
                // The middle part of the key is derived from this process's generation with the
                // "claude" label; for example, sessionId "s1" with a blank generation makes no
                // key, so no turn is tracked or attached.
                TaskTurnKey(
                    sessionId,
                    TokenCodec.currentToken(process.generation, "claude"),
                    generation,
                )
            } else {
                null
            }
            // Narrowed to Int for recordPhase and used as the key written into pidNameCache.
            val targetGeneration = process.generation.toInt()
            val writeStartedAtMs = SystemClock.elapsedRealtime()
            val turnId = this.turnId
            if (!turnId.isNullOrEmpty()) {
                // runCatching swallows any failure in this diagnostic bookkeeping, so it cannot
                // stop the write. It runs only when a turn id is given and the stream diagnostics
                // are still open, which is checked under their own lock.
                runCatching {
                    synchronized(process.streamDiagnosticsLock) {
                        if (process.streamDiagnosticsOpen.get()) {
                            val supervisorIdent = process.supervisorPid.toInt()
                            val claudeIdent = process.claudePid?.toInt()
                            // The counter value for this turn id is passed to recordTurnWrite as
                            // it is; the stdin payload counter below is looked up the same way.
                            val alreadyLoggedWrite = manager.turnWriteCounters(process.generation).forKey(turnId)
                            manager.recordTurnWrite(
                                process.generation,
                                supervisorIdent,
                                claudeIdent,
                                alreadyLoggedWrite,
                            )
                            manager.recordStdinPayload(
                                process.generation,
                                supervisorIdent,
                                claudeIdent,
                                manager.stdinPayloadCounters(process.generation).forKey(turnId),
                            )
                            // Maps the Int generation to the turn id in the shared diagnostics
                            // cache.
                            DiagnosticsManager.getInstance(manager.context).pidNameCache[targetGeneration] = turnId
                        }
                    }
                }
            }
            // Counts the UTF-8 bytes of the prompt without the trailing newline; for example,
            // "héllo" is 5 characters but 6 bytes.
            val bytes = prompt.toByteArray(StandardCharsets.UTF_8).size
            DiagnosticsRecorder.leaveBreadcrumb(
                "stdin_write_start",
                mapOf(
                    "generation" to process.generation,
                    "payloadBytes" to bytes,
                ),
            )
            manager.recordPhase(
                "info",
                "stdin_write_start",
                targetGeneration,
                supervisorPid = process.supervisorPid.toInt(),
                claudePid = process.claudePid?.toInt(),
                turnId = turnId,
                extra = mapOf("targetGeneration" to targetGeneration, "payloadBytes" to bytes),
            )
            // Exceptions from write or flush, or from the locked block, fall to the catch below
            // instead of escaping.
            try {
                // Set inside the lock so the failure branch can tell a refused turn from a process
                // that is gone; both cases produce a non-null error string.
                var turnRejected = false
                val error = synchronized(process.stdinWriteLock) {
                    // Re-check under stdinWriteLock: the process may have been replaced or
                    // started stopping while this write waited.
                    val stillCurrent = synchronized(manager.lock) {
                        // This is an identity comparison, so a replacement process counts as a
                        // change even if its fields match.
                        manager.activeProcess === process && !process.stopping
                    }
                    // The liveness check comes first, so a stopping turn is reported only for the
                    // current process, and startTurn is called only when a key exists.
                    if (!stillCurrent) {
                        "Claude process generation ${process.generation} is no longer active"
                    } else if (
                        turnKey != null &&
                        manager.turnTracker.startTurn(turnKey) == StartResult.REFUSED_STOPPING
                    ) {
                        turnRejected = true
                        "The previous turn is still stopping"
                    } else {
                        if (turnKey != null) {
                            // The key is attached only after startTurn accepted it, right before
                            // the write and still under stdinWriteLock.
                            process.taskTurnKey = turnKey
                        }
                        // The newline ends the message, giving one prompt per line, and flush
                        // pushes it to the process at once.
                        process.stdin.write((prompt + "\n").toByteArray(StandardCharsets.UTF_8))
                        process.stdin.flush()
                        null
                    }
                }
                // This includes the time spent waiting for stdinWriteLock and manager.lock, not
                // only the write itself.
                val elapsed = SystemClock.elapsedRealtime() - writeStartedAtMs
                if (error == null) {
                    DiagnosticsRecorder.leaveBreadcrumb(
                        "stdin_write_done",
                        mapOf(
                            "generation" to process.generation,
                            "ok" to true,
                            "durationMs" to elapsed.toInt(),
                        ),
                    )
                    manager.recordPhase(
                        "info",
                        "stdin_write_success",
                        targetGeneration,
                        supervisorPid = process.supervisorPid.toInt(),
                        claudePid = process.claudePid?.toInt(),
                        turnId = turnId,
                        extra = mapOf("actualGeneration" to targetGeneration, "durationMs" to elapsed.toInt()),
                    )
                    mapOf("ok" to true, "processGeneration" to process.generation)
                } else {
                    // Used only when startTurn refused the turn; the liveness failure carries no
                    // error code.
                    val turnRejectedCode = "TURN_STOPPING"
                    DiagnosticsRecorder.leaveBreadcrumb(
                        "stdin_write_done",
                        mapOf(
                            "generation" to process.generation,
                            "ok" to false,
                            "errorClass" to error,
                        ),
                    )
                    manager.recordPhase(
                        "warn",
                        "stdin_write_failure",
                        targetGeneration,
                        supervisorPid = process.supervisorPid.toInt(),
                        claudePid = process.claudePid?.toInt(),
                        turnId = turnId,
                        extra = mapOf("errorCode" to error, "durationMs" to elapsed.toInt()),
                    )
                    if (turnRejected) {
                        mapOf(
                            "ok" to false,
                            "errorCode" to turnRejectedCode,
                            "error" to error,
                            "processGeneration" to process.generation,
                        )
                    } else {
                        mapOf("ok" to false, "error" to error, "processGeneration" to process.generation)
                    }
                }
            } catch (e: Throwable) {
                // Fatal JVM errors are recorded as a crash and rethrown, so no reply is posted for
                // them; any other throwable becomes an error payload.
                if (e is VirtualMachineError || e is ThreadDeath) {
                    DiagnosticsRecorder.recordCrash(e, "process_write_stdin", null)
                    throw e
                }
                val elapsed = SystemClock.elapsedRealtime() - writeStartedAtMs
                DiagnosticsRecorder.leaveBreadcrumb(
                    "stdin_write_done",
                    mapOf(
                        "generation" to process.generation,
                        "ok" to false,
                        "errorClass" to e.javaClass.simpleName,
                    ),
                )
                manager.recordPhase(
                    "error",
                    "stdin_write_failure",
                    targetGeneration,
                    supervisorPid = process.supervisorPid.toInt(),
                    claudePid = process.claudePid?.toInt(),
                    turnId = turnId,
                    extra = mapOf("errorCode" to (e.message ?: "stdin write failed"), "durationMs" to elapsed.toInt()),
                )
                // A throwable with no message falls back to the same fixed text in both the log
                // and the reply.
                mapOf("ok" to false, "error" to (e.message ?: "stdin write failed"), "processGeneration" to process.generation)
            }
        }
        // Posted once per invoke for every non-fatal outcome, carrying the payload from whichever
        // branch above produced it.
        replyOnMain("bririlor/process#writeStdin") { reply.success(payload) }
    }

    /**
     * Same preconditions as the Claude path, except that context.lock must be a
     * CodexProcessManager.
     */
    private fun writeCodexStdin() {
        MediaRequest.startRuntime(context.keyHandle as Context)
        PhoneIpcHost.start(context.keyHandle as Context)
        val codexManager = context.lock as CodexProcessManager
        // The snapshot is taken under startLock; the checks that follow use this reference without
        // that lock.
        val activeProcess = synchronized(codexManager.startLock) {
            codexManager.activeProcess
        }
        val requestedGeneration = numericGeneration
        // The generation check comes first. Requested 5 with active 6 gives STALE_GENERATION and
        // processGeneration 6. Requested 5 with no process gives STALE_GENERATION and null. No
        // requested generation and no process falls through to "not running".
        val stringPayload: Map<String, Any?> = if (requestedGeneration != null &&
            (activeProcess == null || activeProcess.generation != requestedGeneration)
        ) {
            mapOf(
                "ok" to false,
                "errorCode" to "STALE_GENERATION",
                "processGeneration" to activeProcess?.generation,
                "error" to "Codex stdin write rejected for stale generation",
            )
        } else if (activeProcess == null) {
            mapOf("ok" to false, "error" to "Codex app-server is not running")
        } else if (activeProcess.stopping) {
            mapOf(
                "ok" to false,
                "error" to "Codex app-server generation ${activeProcess.generation} is stopping",
                "processGeneration" to activeProcess.generation,
            )
        } else {
            // Filled only when trackTurnStart returns a RegisteredState, so a failed write removes
            // exactly that pending entry.
            var requestId: Any? = null
            synchronized(activeProcess.lock) {
                // The earlier stopping check ran without activeProcess.lock. Repeating it, and
                // checking identity against the manager's current process under the lock, catches
                // a stop or replacement that happened in between.
                if (activeProcess.stopping) {
                    mapOf(
                        "ok" to false,
                        "error" to "Codex app-server generation ${activeProcess.generation} is stopping",
                        "processGeneration" to activeProcess.generation,
                    )
                } else if (codexManager.activeProcess !== activeProcess) {
                    mapOf(
                        "ok" to false,
                        "errorCode" to "STALE_GENERATION",
                        "processGeneration" to codexManager.activeProcess?.generation,
                        "error" to "Codex stdin write rejected for stale generation",
                    )
                } else {
                    // Registers the turn before anything is written; a TurnStoppingResult refuses
                    // the write with TURN_STOPPING and writes nothing.
                    when (val start = codexManager.trackTurnStart(activeProcess, prompt, turnId, sessionId)) {
                        is TurnStoppingResult -> {
                            mapOf(
                                "ok" to false,
                                "errorCode" to "TURN_STOPPING",
                                "error" to "The previous turn is still stopping",
                                "processGeneration" to activeProcess.generation,
                            )
                        }
                        else -> {
                            requestId = (start as? RegisteredState)?.requestId
                            try {
                                // The prompt and the newline are two writes followed by one flush,
                                // so each prompt arrives as one line.
                                activeProcess.process.outputStream.apply {
                                    write(prompt.toByteArray(StandardCharsets.UTF_8))
                                    write("\n".toByteArray(StandardCharsets.UTF_8))
                                    flush()
                                }
                                // Refreshes the recorded descendant pids after a successful write;
                                // if the process has no pid, or descendantsOf throws, the previous
                                // value is kept.
                                activeProcess.descendantPids = activeProcess.pid?.toLong()?.let { rootPid ->
                                    runCatching { codexManager.descendantsOf(rootPid) }
                                        .getOrDefault(activeProcess.descendantPids)
                                } ?: activeProcess.descendantPids
                                mapOf("ok" to true, "processGeneration" to activeProcess.generation)
                            } catch (error: Exception) {
                                // On write failure the pending entry is removed under pendingLock,
                                // and the count is resynced to the map size only if the entry was
                                // still present. Without a requestId nothing is removed.
                                requestId?.let {
                                    synchronized(codexManager.pendingLock) {
                                        if (activeProcess.pendingTurnWrites.remove(it) != null) {
                                            activeProcess.pendingTurnWriteCount = activeProcess.pendingTurnWrites.size
                                        }
                                    }
                                }
                                mapOf(
                                    "ok" to false,
                                    "error" to (error.message ?: "Codex stdin write failed"),
                                    "processGeneration" to activeProcess.generation,
                                )
                            }
                        }
                    }
                }
            }
        }
        // The payload from whichever branch matched is posted on the main thread under the Codex
        // label.
        replyOnMain("bririlor/codex/process#writeStdin") { reply.success(stringPayload) }
    }
}

/** Posts [action] to the main thread under [label], as every stdin reply is. */
private fun replyOnMain(label: String, action: () -> Any?) = RuntimeSupport.postToMain(label, action)

/** One stdin-write phase in the manager's event log, the turn id leading [extra]. */
private fun AgentSession.recordPhase(
    severity: String,
    message: String,
    generation: Int,
    supervisorPid: Int?,
    claudePid: Int?,
    turnId: String?,
    extra: Map<String, Any?>,
) = logEvent(severity, message, generation, supervisorPid, claudePid, payload = mapOf("turnId" to turnId) + extra)
