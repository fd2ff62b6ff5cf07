package app.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.core.SessionState
import app.diagnostics.DiagnosticsManager
import app.diagnostics.DiagnosticsRecorder
import app.diagnostics.EmitRecord
import app.diagnostics.StderrAggregator
import app.diagnostics.StderrReadEmit
import app.diagnostics.StdoutTurnTracker
import app.engine.TaggedHolder
import app.process.ProcessTerminator
import app.storage.StorageCleaner
import app.support.SharedState
import app.tasks.BackgroundTask
import app.task.TaskTurnKey
import app.task.TokenCodec
import app.task.TurnRegistry
import io.flutter.plugin.common.EventChannel.EventSink
import java.io.File
import java.util.function.Supplier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The Claude CLI process manager: one child process at a time under `bririlor-runtime`, its
 * stdout/stderr forwarded to the event sinks, stopped with SIGTERM then SIGKILL over the tree.
 * Named `ProcessManager` in its log tag; the Codex sibling is [CodexProcessManager].
 */
class AgentSession(@JvmField val context: Context) {
    // Guards activeProcess and the start/stop transitions.
    @JvmField val lock = Any()
    // Guards stdoutSink and pendingOutput.
    @JvmField val outputLock = Any()
    @JvmField @Volatile internal var activeProcess: ManagedProcessSession? = null
    val running = AtomicBoolean(false)
    val busy = AtomicBoolean(false)
    val generationCounter = AtomicLong(0L)
    val state = SharedState(9)
    @Volatile @JvmField var stdoutSink: EventSink? = null
    @Volatile @JvmField var stateSink: EventSink? = null
    @Volatile @JvmField var stopSink: EventSink? = null
    // Output produced while no stdout listener is attached, replayed on attach.
    val pendingOutput = ArrayDeque<Pair<String, Long>>()
    // Receives the login flow's output lines (SwitchCallback kind 7).
    @Volatile var outputBuffer: EventSink? = null
    // Receives the stderr lines of a streamed runner process, such as git's clone progress.
    @JvmField @Volatile var pendingBuffer: EventSink? = null
    @JvmField @Volatile var verboseLogging = false
    @JvmField val proxyEnvironment = ProxyEnvironment.helper.load(context)
    @JvmField val terminator = ProcessTerminator()
    @JvmField val turnTracker: TurnRegistry = ServiceHolder.transport
    val diagnostics = Supplier { runCatching { DiagnosticsManager.getInstance(context) }.getOrNull() }
    private val stdoutTrackers = ConcurrentHashMap<Long, StdoutTurnTracker>()
    private val stderrTrackers = ConcurrentHashMap<Long, StderrAggregator>()
    private val turnWrites = ConcurrentHashMap<Long, KeyCounter>()
    private val stdinPayloads = ConcurrentHashMap<Long, KeyCounter>()
    @JvmField val lastCpuTicks = ConcurrentHashMap<Long, Long>()
    @JvmField val heartbeatHandler = Handler(Looper.getMainLooper())
    @JvmField val heartbeatIntervalMs = 30_000L
    @JvmField val heartbeatRunnable: Runnable = BackgroundTask(this, 10)
    /**
     * The manager's own process runner (git and the other rootfs tools): the command goes through
     * runBinary, the environment through [environment], stderr streams to [pendingBuffer] when
     * asked, and the output comes back with the supervisor's lines taken out.
     */
    val launcher = StorageCleaner.forProcesses(
        commandBuilder = ProcessCommandHandler(this, 0),
        environment = ProcessEnvironment { extraEnv -> environment(extraEnv) },
        errorResult = CallbackDispatcher2(this, 15),
        ensureRuntime = RuntimeTask(this, 1) as () -> Any?,
        startDnsBridge = { LocalDnsServer.start(context) },
        onStarted = CallbackDispatcher2(this, 16),
        redactor = SUPERVISOR_LINES,
        shell = RuntimeTask(this, 2),
    )

    /**
     * The ssh and clone holder: keyHandle and lock give the runtime and its rootfs home, config the
     * workspace, primitiveSet the runner and owner the error reply.
     */
    val sessionState = SessionState(
        RuntimeTask(this, 3),
        RuntimeTask(this, 4),
        RuntimeTask(this, 5),
        ProcessLauncher(this),
        CallbackDispatcher2(this, 17),
    )

    /** The Claude account holder (ClaudeAuthTask): its dirs, usage runner, environment, posters, log and stop. */
    @JvmField val claudeRuntime = ClaudeRuntime(
        RuntimeTask(this, 6), RuntimeTask(this, 7), RuntimeTask(this, 8), ProcessLauncher(this),
        RuntimeTask(this, 9), CallbackDispatcher2(this, 18), ProcessEventLogger(this, 1),
        CallbackDispatcher2(this, 24), RuntimeTask(this, 11),
    )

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
            if (current != null && !current.stopping) return mapOf("ok" to true) + stateMap(current)
            val runtimeDir = getRuntimeDir()
            val binary = File(runtimeDir, "bin/claude")
            if (!binary.exists()) return startFailure("RUNTIME_BINARY_MISSING", "Binary not found: ${binary.absolutePath}")
            if (!File(projectPath).isDirectory) return startFailure("PROJECT_DIR_INVALID", "Project directory not found: $projectPath")
            // One engine at a time: the slot is Claude's from here until the process is finished.
            val generation = generationCounter.incrementAndGet()
            EngineMutex.acquire(LeaseOwner.CLAUDE, generation)?.let { conflict ->
                @Suppress("UNCHECKED_CAST")
                return mapOf("ok" to false, "message" to "${conflict.owner} engine is already running; stop it first") +
                    (EngineMutex.busyAttributes(conflict, ServiceHolder.isBusy(conflict.owner)) as Map<String, Any?>)
            }
            // Like the Codex app-server, the CLI runs under the runtime's supervisor; without it
            // the CLI runs directly and the reason is logged.
            val builder = ProcessBuilder(supervised(listOf(binary.absolutePath) + extraArgs))
            builder.directory(File(projectPath))
            val env = builder.environment()
            env.putAll(this.environment(environment.orEmpty()))
            val process = try {
                CallbackDispatcher2(this, 14).invoke(builder) as Process
            } catch (e: Exception) {
                EngineMutex.release(LeaseOwner.CLAUDE, generation)
                return startFailure("PROCESS_SPAWN_FAILED", e.message ?: "Claude process could not be spawned")
            }
            val pid = runCatching { process.pid() }.getOrDefault(-1L)
            val session = ManagedProcessSession(
                generation = generation,
                process = process,
                stdin = process.outputStream,
                isStreaming = true,
                supervisorPid = pid,
                processGroupId = pid.toInt(),
                authMode = "",
                claudePid = if (builder.command().first() == binary.absolutePath) pid else childOf(pid),
            )
            activeProcess = session
            running.set(true)
            state.markStarting(generation)
            Thread(WaitTask(session, this, 1), "claude-stdout-$generation").start()
            Thread(WaitTask(session, this, 0), "claude-stderr-$generation").start()
            Thread(WaitTask(this, session), "claude-wait-$generation").start()
            heartbeatHandler.postDelayed(heartbeatRunnable, heartbeatIntervalMs)
            recordSessionEvent("started", generation = generation, claudePid = session.claudePid)
            return mapOf("ok" to true) + stateMap(session)
        }
    }

    /** A start refused before anything ran: [errorCode] is one of [EngineErrorCodes]. */
    private fun startFailure(errorCode: String, message: String): Map<String, Any?> =
        mapOf("ok" to false, "errorCode" to errorCode, "stage" to "start", "transient" to false, "message" to message)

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
            ?: return StopResult2(ok = false, fullyReaped = false, message = "Claude process is not running").asMap()
        if (expectedGeneration != null && expectedGeneration != session.generation) return staleGeneration(session, "interrupt")
        val pid = session.claudePid ?: session.supervisorPid
        android.os.Process.sendSignal(pid.toInt(), 2)
        ProcessEventLogger(this, 0).invoke(pid, reason ?: "interrupt", 2)
        return StopResult2(ok = true, fullyReaped = false, generation = session.generation, pid = session.supervisorPid, claudePid = session.claudePid, message = "interrupted").asMap()
    }

    /**
     * Stops the turn [key] of process [expectedGeneration]: SIGINT ends the CLI's running turn and
     * the CLI waits for the next message. Refused when [key] is no longer its conversation's turn.
     */
    fun stopTurn(expectedGeneration: Long, key: TaskTurnKey): Map<String, Any?> {
        if (turnTracker.currentKey(key.appConversationId) != key) return StopResult2(
            ok = false, fullyReaped = false, generation = expectedGeneration,
            message = "Claude turn stop rejected for a turn that is no longer active", errorCode = "STALE_TURN",
        ).asMap()
        return interrupt(expectedGeneration, "turn_stop")
    }

    /**
     * The forced stop of the turn running in process [expectedGeneration]: SIGINT again, then up to
     * [timeoutMs] for the turn to end. The CLI keeps running.
     */
    fun interruptTurn(timeoutMs: Long, expectedGeneration: Long): Map<String, Any?> =
        interrupt(expectedGeneration, "turn_stop_forced").also {
            turnTracker.awaitTurnsEnded(TokenCodec.currentToken(expectedGeneration, "claude"), timeoutMs)
        }

    /** Stops the active process tree; a generation mismatch leaves it running. */
    fun stop(timeoutMs: Long = 5000L, expectedGeneration: Long? = null): Map<String, Any?> {
        val session = synchronized(lock) {
            val current = activeProcess
            if (current != null && expectedGeneration != null && expectedGeneration != current.generation) return staleGeneration(current, "stop")
            current?.also { it.stopping = true; state.markStopping(it.generation) }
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

    /** A stop or interrupt aimed at another generation than the running one: refused, the process left as it is. */
    private fun staleGeneration(session: ManagedProcessSession, action: String): Map<String, Any?> =
        StopResult2(ok = false, fullyReaped = false, generation = session.generation, message = "Claude $action rejected for stale generation", errorCode = "STALE_GENERATION").asMap()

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
        stdoutTrackers.remove(session.generation)
        stderrTrackers.remove(session.generation)
        turnWrites.remove(session.generation)
        stdinPayloads.remove(session.generation)
        state.markStopped(session.generation)
        EngineMutex.release(LeaseOwner.CLAUDE, session.generation)
    }

    /** Called by the wait thread when a process that was not being stopped exits. */
    @JvmName("onProcessExited")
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
        val builder = ProcessBuilder(supervised(listOf(binary.absolutePath, "/login")))
        builder.environment().putAll(environment(emptyMap()))
        val process = CallbackDispatcher2(this, 14).invoke(builder) as Process
        Thread { SwitchCallback(7, process.inputStream, this).invoke() }.start()
        return true
    }

    /** [command] under the runtime's supervisor, or as it is when the supervisor is missing. */
    private fun supervised(command: List<String>): List<String> =
        RuntimeSupport.runSupervisor(File(getRuntimeDir(), "tmp/ptrace_seccomp_supervisor"), ArrayList(command)) { reason ->
            logEvent("warn", "process_launch_precondition_failed", payload = mapOf("reason" to reason))
        }

    /** The supervisor's child, the CLI itself, once it shows in /proc (up to a second). */
    private fun childOf(supervisorPid: Long): Long? {
        repeat(20) {
            val children = LinkedHashSet<Long>()
            ProcessTerminator.collectDescendants(children, supervisorPid)
            children.firstOrNull()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /** The runtime's environment, the phone's proxy settings and [extraEnv], later ones winning. */
    fun environment(extraEnv: Map<String, String>): Map<String, String> {
        val env = LinkedHashMap<String, String>()
        env["HOME"] = File(getRuntimeDir(), "rootfs/root").absolutePath
        env["PATH"] = RuntimeSupport.buildPath(context.filesDir.absolutePath, context.applicationInfo.nativeLibraryDir)
        env.putAll(RuntimeSupport.buildEnvironment(getRuntimeDir()))
        env.putAll(ProxyEnvironment.buildProxyEnv(proxyEnvironment))
        env.putAll(extraEnv)
        return env
    }

    /**
     * The launch command of a rootfs tool: [binary] through the rootfs loader under the
     * supervisor, or [binary] itself under the supervisor when [direct]; null when the supervisor
     * or the loader is missing.
     */
    fun runBinary(binary: File, args: List<String>, direct: Boolean): List<String>? {
        val runtimeDir = getRuntimeDir()
        val supervisor = File(runtimeDir, "tmp/ptrace_seccomp_supervisor")
        val linker = File(runtimeDir, "rootfs/lib/ld-linux-aarch64.so.1")
        if (!supervisor.canExecute() || (!direct && !linker.exists())) return null
        val libraryPath = listOf("rootfs/lib/aarch64-linux-gnu", "rootfs/usr/lib/aarch64-linux-gnu")
            .joinToString(":") { File(runtimeDir, it).absolutePath }
        val inner = if (direct) listOf(binary.absolutePath) else listOf(linker.absolutePath, "--library-path", libraryPath, binary.absolutePath)
        return listOf(supervisor.absolutePath) + inner + args
    }

    /** Posts [event] to [sink] on the main thread; false when the post was refused. */
    fun forwardEvent(sink: EventSink, event: Map<String, Any?>): Boolean =
        RuntimeSupport.mainThreadPoster(Runnable { SwitchCallback(8, sink, event).invoke() })

    /** A lifecycle event for the state sink; false when no sink listens. */
    fun handle(event: Map<String, Any?>): Boolean = stateSink?.let { forwardEvent(it, event) } ?: false

    fun stdoutDiagnostics(generation: Long): StdoutTurnTracker = stdoutTrackers.getOrPut(generation) { StdoutTurnTracker() }

    fun stderrDiagnostics(generation: Long): StderrAggregator = stderrTrackers.getOrPut(generation) { StderrAggregator() }

    /** Writes the stdout diagnostics of one generation to the native log. */
    fun reportStdout(generation: Long, supervisorPid: Int?, claudePid: Int?, events: List<EmitRecord>) {
        for (event in events) {
            logEvent(event.level, event.event, generation.toInt(), supervisorPid, claudePid, null, event.fields + ("turnId" to event.turnId))
        }
    }

    /** Writes the stderr diagnostics of one generation to the native log. */
    fun reportStderr(generation: Long, supervisorPid: Int?, claudePid: Int?, events: List<StderrReadEmit>) {
        for (event in events) {
            logEvent("warn", "process_stderr_read", generation.toInt(), supervisorPid, claudePid, null, event.fields + ("turnId" to event.turnId))
        }
    }

    /** How often each turn of a generation has been written to stdin. */
    fun turnWriteCounters(generation: Long): KeyCounter = turnWrites.getOrPut(generation) { KeyCounter() }

    /** How often each turn of a generation has sent a stdin payload. */
    fun stdinPayloadCounters(generation: Long): KeyCounter = stdinPayloads.getOrPut(generation) { KeyCounter() }

    fun recordTurnWrite(generation: Long, supervisorPid: Int, claudePid: Int?, writeCount: Int) {
        logEvent("info", "process_turn_write", generation.toInt(), supervisorPid, claudePid, null, mapOf("writeCount" to writeCount))
    }

    fun recordStdinPayload(generation: Long, supervisorPid: Int, claudePid: Int?, payloadCount: Int) {
        logEvent("info", "stdin_payload", generation.toInt(), supervisorPid, claudePid, null, mapOf("payloadCount" to payloadCount))
    }

    /** Counts per key: [forKey] gives 1 on a key's first call, 2 on the next, and so on. */
    class KeyCounter {
        private val counts = HashMap<String, Int>()

        @Synchronized fun forKey(key: String): Int = ((counts[key] ?: 0) + 1).also { counts[key] = it }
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
        private val REDACTOR = TaggedHolder(15)

        /** The supervisor's own lines, taken out of a runner process's output. */
        private val SUPERVISOR_LINES = Regex("(?m)^supervisor:.*(?:\\r?\\n)?")

        /** Masks tokens and OAuth codes before a line is logged. */
        @JvmStatic fun redact(line: String): String = REDACTOR.normalize(line)

        /** The runner's reply when a command cannot run: exit code -1 and [message] as stderr. */
        @JvmStatic fun formatMessage(message: String): Map<String, Any?> =
            mapOf("exitCode" to -1, "stdout" to "", "stderr" to message)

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
