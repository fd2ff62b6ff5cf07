/*
 * Runs one engine session's background jobs. Two reader loops pass stdout lines to handleLine and
 * stderr lines to deliverOrBuffer, and a reaper blocks until the process exits. The reaper stores
 * the exit code and time on the session and counts down `reaped` before any other check, so
 * waiters are released even when cleanup is skipped. If the session was not already stopping, it
 * publishes the stop, kills the session's pids, marks the task turn incomplete, and then, under
 * startLock, either releases the engine lease or keeps the process as an orphan. The private
 * extensions at the end map the watcher's names onto the manager's members.
 */
package app.runtime

import android.system.Os
import android.system.OsConstants
import android.util.Log
import app.diagnostics.DiagnosticsRecorder
import app.task.PendingKind
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.LinkedHashSet

// Background worker for one engine process session. `kind` selects the job:
// 0 reads stderr, 1 waits for the process exit and runs the unexpected-exit
// cleanup, any other value reads stdout.
class ProcessWatcher(
    val session: ProcessSession,
    val manager: CodexProcessManager,
    val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> readStderr()
            1 -> reap()
            else -> readStdout()
        }
    }

    /**
     * Any read error ends the loop without a report. Because the latch is counted down in finally,
     * whoever awaits stdoutReadDone is released on end of stream, on an exception, or when the
     * stream is closed.
     */
    private fun readStdout() {
        val q = session.stdoutReadDone
        try {
            BufferedReader(InputStreamReader(session.process.inputStream)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    manager.handleLine(line, session)
                }
            }
        } catch (_: Exception) {
        } finally {
            q.countDown()
        }
    }

    /**
     * Each stderr line goes to deliverOrBuffer with the session's generation, the manager's status
     * sink, pendingLines and bufferLock. Unlike the stdout loop, this loop signals no latch when
     * it ends.
     */
    private fun readStderr() {
        try {
            BufferedReader(InputStreamReader(session.process.errorStream)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    manager.deliverLine(
                        line,
                        session.generation,
                        manager.fallbackSink,
                        manager.pendingBuffer,
                        manager.stopLock,
                    )
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun reap() {
        // If waitFor throws, for example on interruption, the exit code is null. That null is
        // still stored, logged and passed to the stop record.
        val exitCode: Int? = try {
            session.process.waitFor()
        } catch (_: Exception) {
            null
        }
        val reapedAt = System.currentTimeMillis()
        session.reapedExitCode = exitCode
        session.reapedAtMs = reapedAt
        // The exit code and timestamp are written before the countdown, so a thread returning from
        // await on `reaped` can read them.
        session.reaped.countDown()
        DiagnosticsRecorder.leaveBreadcrumb(
            "process_wait_returned",
            mapOf(
                "exitCode" to exitCode,
                "generation" to session.generation,
                "stopping" to session.stopping,
            ),
        )
        // The unexpected-exit cleanup runs at most once per session: only the
        // caller that moves the terminal state away from 0 proceeds.
        if (session.stopping) return
        // getAndUpdate returns the previous state. A value of 0 becomes 1 and cleanup continues. A
        // 1 or 2, set by another path, is left unchanged and the method returns.
        if (session.terminalState.getAndUpdate { if (it == 0) 1 else it } != 0) {
            return
        }
        var reaped = false
        try {
            // Setting stopping first means a second reap of this session returns at the stopping
            // check above.
            session.stopping = true
            manager.spawned.set(false)
            manager.stateStore.markStopping(session.generation)

            DiagnosticsRecorder.leaveBreadcrumb(
                "unexpected_exit_cleanup_start",
                mapOf(
                    "exitCode" to exitCode,
                    "generation" to session.generation,
                ),
            )
            manager.publishStop(session, softUserCancel = false, exitCode, reapedAt, "Codex exited unexpectedly")

            // Kill every still-alive pid of the session's process tree, then
            // wait up to a second for all of them to be gone.
            val targets = manager.collectStopTargets(session)
            // With no pid and no descendants recorded, reaped stays false even if awaitAllDead
            // would pass on an empty target set. The session then takes the orphan branch.
            val hadTrackedPid = session.pid != null || session.descendantPids.isNotEmpty()
            val alive = targets.filterTo(LinkedHashSet()) { manager.isAlive(it) }
            for (pid in alive) {
                runCatching { Os.kill(pid.toInt(), OsConstants.SIGKILL) }
            }
            reaped = hadTrackedPid && manager.awaitAllDead(targets, 1000L)

            manager.drainStreams(session)
            session.taskTurnKey?.let { turnKey ->
                val registry = manager.turnRegistry
                // The terminal record is made under the registry lock, but the listener runs
                // outside it. Any listener failure is swallowed.
                val terminal = synchronized(registry.lock) {
                    registry.recordTerminal(turnKey, PendingKind.INCOMPLETE)
                }
                if (terminal != null) {
                    val listener = registry.onTerminal
                    if (listener != null) {
                        runCatching { listener.invoke(terminal) }
                    }
                }
            }
        } catch (t: Throwable) {
            // VM errors and ThreadDeath are recorded as crashes and rethrown after finally runs,
            // so the log line and the orphan phase below are skipped. For any other failure,
            // reaped keeps its value; if the failure comes before the awaitAllDead step, that
            // value is false.
            if (t is VirtualMachineError || t is ThreadDeath) {
                DiagnosticsRecorder.recordCrash(t, "codex_unexpected_exit", null)
                throw t
            }
            DiagnosticsRecorder.recordCaught("codex_unexpected_exit", t)
            manager.recordPhase(
                "process_unexpected_exit_cleanup_failed",
                session.generation,
                pid = session.pid,
                tag = "UNEXPECTED_EXIT_CLEANUP_FAILED",
            )
        } finally {
            DiagnosticsRecorder.leaveBreadcrumb(
                "unexpected_exit_cleanup_done",
                mapOf("generation" to session.generation),
            )
            // Clear the manager's active session if it is still this one; an
            // unreaped process is kept as an orphan.
            synchronized(manager.startLock) {
                // If a newer session has already replaced the active one, this block leaves the
                // manager untouched.
                if (manager.activeSession === session) {
                    manager.activeSession = null
                    manager.spawned.set(false)
                    if (reaped) {
                        EngineMutex.release(LeaseOwner.CODEX, session.generation)
                        manager.identityStore.deleteFile()
                        manager.stateStore.markStopped(session.generation)
                    } else {
                        val pid = session.pid
                        // In the unreaped branch, the process and pid stay registered on the
                        // manager, the pid is written to the identity store as CODEX, and the
                        // state remains stopping instead of stopped.
                        manager.setProcess(session.process, pid)
                        if (pid != null) {
                            runCatching { manager.identityStore.writeRecord(pid, "CODEX") }
                        }
                        manager.stateStore.markStopping(session.generation)
                    }
                }
            }
            // State 2 is set whether the cleanup succeeded or failed.
            session.terminalState.set(2)
        }
        Log.w(
            "CodexAppServerProcessManager",
            "Codex unexpected exit gen=${session.generation} code=$exitCode reaped=$reaped",
        )
        if (!reaped) {
            manager.recordPhase(
                "process_unexpected_exit_not_reaped",
                session.generation,
                pid = session.pid,
                tag = "ENGINE_ORPHAN_NOT_REAPED",
            )
        }
    }
}

// The Codex manager's members under the names the watcher calls.
private val CodexProcessManager.fallbackSink get() = statusSink
private val CodexProcessManager.pendingBuffer get() = pendingLines
private val CodexProcessManager.stopLock get() = bufferLock
/**
 * Passes straight through to deliverOrBuffer with the same arguments.
 */
private fun CodexProcessManager.deliverLine(
    line: String,
    generation: Long,
    target: io.flutter.plugin.common.EventChannel.EventSink?,
    buffer: ArrayDeque<Pair<String, Long>>,
    lock: Any,
) = deliverOrBuffer(line, generation, target, buffer, lock)
private fun CodexProcessManager.publishStop(session: ProcessSession, softUserCancel: Boolean, exitCode: Int?, at: Long, message: String) =
    recordStop(session, softUserCancel, exitCode, at, message)
private fun CodexProcessManager.recordPhase(phase: String, generation: Long?, pid: Long? = null, tag: String? = null) =
    recordStartPhase(phase, generation, pid = pid, errorCode = tag)
private var CodexProcessManager.activeSession: ProcessSession?
    get() = activeProcess
    set(value) { activeProcess = value }
private val app.task.TurnRegistry.onTerminal get() = terminalListener
