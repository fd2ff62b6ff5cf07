package app.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.core.SessionState
import app.diagnostics.DiagnosticsRecorder
import app.support.SharedState
import io.flutter.plugin.common.EventChannel.EventSink
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The Claude CLI process manager: one child process at a time under `bririlor-runtime`, its
 * stdout/stderr forwarded to the event sinks, stopped with SIGTERM then SIGKILL over the tree.
 * Named `ProcessManager` in its log tag; the Codex sibling is [CodexProcessManager].
 */
class AgentSession(val context: Context) {
    // Guards activeProcess and the start/stop transitions.
    val lock = Any()
    // Guards stdoutSink and pendingOutput.
    val outputLock = Any()
    @Volatile internal var activeProcess: ManagedProcessSession? = null
    val running = AtomicBoolean(false)
    val busy = AtomicBoolean(false)
    val generationCounter = AtomicLong(0L)
    val state = SharedState(9)
    @Volatile var stdoutSink: EventSink? = null
    @Volatile var stateSink: EventSink? = null
    @Volatile var stopSink: EventSink? = null
    @Volatile var lifecycleSink: EventSink? = null
    // Output produced while no stdout listener is attached, replayed on attach.
    val pendingOutput = ArrayDeque<Pair<String, Long>>()
    val outputBuffer = StringBuilder()
    val pendingBuffer = StringBuilder()
    @Volatile var verboseLogging = false
    val lastCpuTicks = ConcurrentHashMap<Long, Long>()
    val heartbeatHandler = Handler(Looper.getMainLooper())
    val heartbeatIntervalMs = 30_000L
    val heartbeatRunnable: Runnable = Runnable { RuntimeTask(this, 12).invoke() }
    internal val launcher = ProcessLauncher(this)
    val sessionState = SessionState(RuntimeTask(this, 4), null, null, launcher, null)

    fun getRuntimeDir(): File = File(context.filesDir, "bririlor-runtime")

    fun rootDir(): File = getRuntimeDir()

    fun getCacheDir(): File = File(context.cacheDir, "bririlor-runtime")

    /**
     * Starts the CLI in projectPath with extraArgs and the caller's environment on top of the
     * runtime one. A running, non-stopping process is kept and its state returned.
     */
    fun start(projectPath: String, extraArgs: List<String>, environment: Map<String, String>?): Map<String, Any?> {
        synchronized(lock) {
            val current = activeProcess
            if (current != null && !current.stopping) return stateMap(current)
            val runtimeDir = getRuntimeDir()
            val binary = File(runtimeDir, "bin/claude")
            if (!binary.exists()) throw IllegalStateException("Binary not found: ${binary.absolutePath}")
            val builder = ProcessBuilder(listOf(binary.absolutePath) + extraArgs)
            if (projectPath.isNotEmpty()) builder.directory(File(projectPath))
            val env = builder.environment()
            env.putAll(RuntimeSupport.buildEnvironment(runtimeDir))
            environment?.let { env.putAll(it) }
            val process = CallbackDispatcher2(this, 14).invoke(builder) as Process
            val pid = runCatching { process.pid() }.getOrDefault(-1L)
            val generation = generationCounter.incrementAndGet()
            val session = ManagedProcessSession(
                generation = generation,
                process = process,
                stdin = process.outputStream,
                isStreaming = true,
                supervisorPid = pid,
                processGroupId = pid.toInt(),
                authMode = "",
                claudePid = pid,
            )
            activeProcess = session
            running.set(true)
            state.markStarting(generation)
            Thread(WaitTask(session, this, 1), "claude-stdout-$generation").start()
            Thread(WaitTask(session, this, 0), "claude-stderr-$generation").start()
            Thread(WaitTask(this, session), "claude-wait-$generation").start()
            heartbeatHandler.postDelayed(heartbeatRunnable, heartbeatIntervalMs)
            recordSessionEvent("started", generation = generation, claudePid = pid)
            return stateMap(session)
        }
    }

    internal fun stateMap(session: ManagedProcessSession?): Map<String, Any?> = if (session != null) {
        mapOf(
            "state" to "running",
            "processGeneration" to session.generation,
            "pid" to session.supervisorPid,
            "claudePid" to session.claudePid,
            "exitCode" to null,
            "busy" to busy.get(),
        )
    } else {
        mapOf("state" to "stopped", "processGeneration" to null, "pid" to null, "claudePid" to null, "exitCode" to null, "busy" to false)
    }

    /** Sends SIGINT to the CLI when expectedGeneration is null or matches the active one. */
    fun interrupt(expectedGeneration: Long?, reason: String?): Map<String, Any?> {
        val session = synchronized(lock) { activeProcess }
        if (session == null || (expectedGeneration != null && expectedGeneration != session.generation)) {
            return StopResult2(ok = false, fullyReaped = false, generation = session?.generation, message = "Claude process is not running").asMap()
        }
        val pid = session.claudePid ?: session.supervisorPid
        android.os.Process.sendSignal(pid.toInt(), 2)
        ProcessEventLogger(this, 0).invoke(pid, reason ?: "interrupt", 2)
        return StopResult2(ok = true, fullyReaped = false, generation = session.generation, pid = session.supervisorPid, claudePid = session.claudePid, message = "interrupted").asMap()
    }

    /** Stops the active process tree; a generation mismatch leaves it running. */
    fun stop(timeoutMs: Long = 5000L, expectedGeneration: Long? = null): Map<String, Any?> {
        val session = synchronized(lock) {
            val current = activeProcess
            if (current == null || (expectedGeneration != null && expectedGeneration != current.generation)) null
            else current.also { it.stopping = true; state.markStopping(it.generation) }
        } ?: return StopResult2(ok = true, fullyReaped = true, generation = expectedGeneration, message = "Claude process is not running").asMap()
        runCatching { session.stdin.close() }
        val exited = session.process.waitFor(timeoutMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
        val reaped = exited || (ProcessLifecycleHandler(this, 2).invoke(session.supervisorPid) as Boolean)
        if (!reaped) session.process.destroyForcibly()
        heartbeatHandler.removeCallbacks(heartbeatRunnable)
        finish(session)
        val exitCode = runCatching { session.process.exitValue() }.getOrNull()
        val result = StopResult2(ok = true, fullyReaped = reaped, generation = session.generation, pid = session.supervisorPid, claudePid = session.claudePid, exitCode = exitCode, message = "stopped")
        stopSink?.let { sink -> RuntimeSupport.postToMain("bririlor/process#stop") { sink.success(result.asMap()) } }
        return result.asMap()
    }

    fun reset() {
        stop(5000L, null)
        synchronized(outputLock) { pendingOutput.clear() }
    }

    private fun finish(session: ManagedProcessSession) {
        synchronized(lock) {
            if (activeProcess === session) {
                activeProcess = null
                running.set(false)
                busy.set(false)
            }
        }
        state.markStopped(session.generation)
    }

    /** Called by the wait thread when a process that was not being stopped exits. */
    internal fun onProcessExited(session: ManagedProcessSession, exitCode: Int?) {
        finish(session)
        val event = linkedMapOf<String, Any?>("event" to "exited", "processGeneration" to session.generation, "exitCode" to exitCode)
        RuntimeSupport.postToMain("process_lifecycle") { SwitchCallback(6, this, event).invoke() }
        recordSessionEvent("exited", generation = session.generation, claudePid = session.claudePid)
    }

    /** Forwards one output line to the stdout sink, or keeps it for replay. */
    fun recordOutputLine(generation: Long, line: String) {
        synchronized(outputLock) {
            val sink = stdoutSink
            if (sink == null) {
                pendingOutput.addLast(Pair(line, generation))
            } else {
                val payload = mapOf("line" to line, "processGeneration" to generation)
                RuntimeSupport.postToMain("process_stdout") { sink.success(payload) }
            }
        }
    }

    /** Spawns the CLI login flow, its output read by SwitchCallback kind 7; true once spawned. */
    fun startLogin(): Boolean {
        val binary = File(getRuntimeDir(), "bin/claude")
        if (!binary.exists()) return false
        val builder = ProcessBuilder(binary.absolutePath, "/login")
        builder.environment().putAll(RuntimeSupport.buildEnvironment(getRuntimeDir()))
        val process = CallbackDispatcher2(this, 14).invoke(builder) as Process
        Thread { SwitchCallback(7, process.inputStream, this).invoke() }.start()
        return true
    }

    fun recordPhaseEvent(phase: String, reasonCode: String, generation: Int?, owner: Int?, childPid: Int?, extraData: Map<String, Any?>) {
        logEvent("warn", "process_$phase", generation, owner, childPid, null, extraData + ("reasonCode" to reasonCode))
    }

    fun recordSessionEvent(event: String, generation: Long? = null, claudePid: Long? = null) {
        DiagnosticsRecorder.leaveBreadcrumb("process_$event", mapOf("generation" to generation, "claudePid" to claudePid))
    }

    /** Writes one process event to the native diagnostics log; failures are swallowed. */
    fun logEvent(
        severity: String,
        message: String,
        generation: Int? = null,
        supervisorPid: Int? = null,
        pid: Int? = null,
        exitCode: Int? = null,
        payload: Map<String, Any?> = emptyMap(),
    ) {
        runCatching {
            val fields = LinkedHashMap<String, Any?>(payload)
            generation?.let { fields["generation"] = it }
            supervisorPid?.let { fields["pid"] = it }
            pid?.let { fields["claudePid"] = it }
            exitCode?.let { fields["exitCode"] = it }
            if (verboseLogging) Log.i("ProcessManager", "$severity $message $fields")
            DiagnosticsRecorder.leaveBreadcrumb(message, fields)
        }
    }

    companion object {
        private val SECRET = Regex("(sk-ant-[A-Za-z0-9_-]+|[?&]code=[^&\\s]+)")

        /** Masks tokens and OAuth codes before a line is logged. */
        @JvmStatic fun redact(line: String): String = SECRET.replace(line, "***")

        @JvmStatic fun formatMessage(line: String): String = redact(line).trim()

        @JvmStatic fun parseLine(line: String): org.json.JSONObject? = runCatching { org.json.JSONObject(line) }.getOrNull()

        @JvmStatic fun stopWithDefaults(manager: AgentSession, expectedGeneration: Long?, mask: Int): Map<String, Any?> =
            manager.stop(expectedGeneration = expectedGeneration)

        @JvmStatic fun recordSessionEvent(
            manager: AgentSession, event: String, a: Any?, b: Any?, generation: Long?, c: Any?, d: Any?, claudePid: Long?, e: Any?, mask: Int,
        ) = manager.recordSessionEvent(event, generation, claudePid)

        @JvmStatic fun logEvent(
            manager: AgentSession, severity: String, message: String, generation: Int?, supervisorPid: Int?, pid: Int?,
            exitCode: Int?, payload: Map<String, Any?>, mask: Int,
        ) = manager.logEvent(severity, message, generation, supervisorPid, pid, exitCode, payload)
    }
}
