package com.bririlor.bririlor.phoneuse.shell.server

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.SystemClock
import android.util.Log
import app.adb.transport.BuildInfo
import app.adb.transport.ErrorCode
import app.adb.transport.ForegroundKind
import keva.protocol.Frame
import keva.protocol.FrameCodec
import keva.protocol.FrameType
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The core of the shell-uid helper that [PhoneServerMain] runs. It checks that it runs from the
 * app's own APK, links to the app (connecting back to the app's loopback port, or accepting the
 * app on the abstract socket [PhoneServerArguments.socketName] through adbd), sends READY with its
 * build and a fresh session key, then answers the app's frames: ACK for each heartbeat, one
 * answer for each request, until SHUTDOWN or the end of the link. UI requests run one at a time on
 * a worker, the others at once.
 *
 * [run] returns the process exit status: 0 after a link ended, 3 when the identity check fails,
 * 4 when the app never linked.
 */
class PhoneServerSession(private val arguments: PhoneServerArguments, private val tag: String) {
    private val sessionKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val processGroup = PhoneServerProcessGroup()
    private val children = PhoneServerShellChildren(processGroup)
    internal val ui = PhoneServerUi(processGroup, children, arguments.appPackage, tag)
    private val fileChannels = PhoneServerFileChannel(sessionKey, processGroup, children, tag)
    private val packages: PhonePackageSource = supplyDefault()
    private val stopped = AtomicBoolean(false)
    private val arrivals = LinkedBlockingQueue<PhoneServerArrival>()
    private val running = ConcurrentHashMap<Long, PhoneServerPendingRequest>()
    private val others = Executors.newCachedThreadPool { Daemons.daemon(it, "keva-phone-server-op") }
    private val ticker = Executors.newSingleThreadScheduledExecutor { Daemons.daemon(it, "keva-phone-server-tick") }

    @Volatile
    private var writer: PhoneServerFrameWriter? = null

    fun run(): Int {
        val identity = PhoneServerIdentity.selfIdentity(arguments.apkPath, arguments.appPackage)
        if (identity == null) {
            Log.i(tag, "PU2_SERVER_FAIL_IDENTITY")
            return 3
        }
        val peer = link() ?: run {
            Log.i(tag, "PU2_SERVER_FAIL_LINK")
            return 4
        }
        return try {
            serve(peer, identity)
        } finally {
            shutdown()
            peer.close()
        }
    }

    /** Connects back to the app's port when one is given, else (or when that fails) waits for the app on the abstract socket. */
    private fun link(): PhoneServerPeer? {
        val local = runCatching { LocalServerSocket(arguments.socketName) }.getOrNull()
        try {
            arguments.callbackPort?.let { port ->
                runCatching {
                    val socket = Socket()
                    socket.tcpNoDelay = true
                    socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MS)
                    return socketPeer(socket)
                }
            }
            val server = local ?: return null
            // LocalServerSocket has no accept timeout: closing it ends a wait that ran too long.
            val deadline = ticker.schedule({ runCatching { server.close() } }, ACCEPT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            return try {
                mapSocket(server.accept())
            } catch (e: IOException) {
                null
            } finally {
                deadline.cancel(false)
            }
        } finally {
            runCatching { local?.close() }
        }
    }

    /** Serves one linked app until SHUTDOWN or the end of the link; returns 0. */
    fun serve(peer: PhoneServerPeer, identity: BuildInfo): Int {
        val input: InputStream = peer.input
        val output: OutputStream = peer.output
        val frames = PhoneServerFrameWriter(output, WRITE_TIMEOUT_MS, ::uptime) { cut ->
            Log.i(tag, "PU2_SERVER_WRITE_CUT ${cut.name}")
            // A peer that stopped reading cannot be answered any more.
            if (cut == PhoneServerWriteCut.STUCK_PEER) stop(peer)
        }
        writer = frames
        val ready = JSONObject()
            .put("versionCode", identity.versionCode)
            .put("apkSha256", identity.apkSha256)
            .put("sessionKey", Base64.getEncoder().encodeToString(sessionKey))
        if (!frames.write(frame(FrameType.READY, 0L, ready))) return 0
        Daemons.daemon(PhoneServerRunDispatch(this, 1), "keva-phone-server-ui").start()
        ticker.scheduleWithFixedDelay({ reportProgress() }, PROGRESS_MS, PROGRESS_MS, TimeUnit.MILLISECONDS)
        while (!stopped.get()) {
            val frame = try {
                FrameCodec.readFrame(input)
            } catch (e: IOException) {
                break
            }
            if (frame.generation != arguments.generation) {
                Log.i(tag, "PU2_SERVER_STALE_FRAME")
                continue
            }
            when (frame.type) {
                FrameType.HEARTBEAT -> frames.write(frame(FrameType.ACK, 0L, JSONObject()))
                FrameType.REQUEST -> accept(frame)
                FrameType.CANCEL -> running[frame.requestId]?.let { pending ->
                    frames.writeRefusal(pending, error(pending.requestId, ErrorCode.CANCELLED, "cancelled by the app"))
                }
                FrameType.SHUTDOWN -> break
                else -> {
                    Log.i(tag, "PU2_SERVER_PROTOCOL ${frame.type}")
                    break
                }
            }
        }
        return 0
    }

    private fun accept(frame: Frame) {
        val body = runCatching { frame.json() }.getOrNull()
        val op = body?.optString("op").orEmpty()
        val now = uptime()
        val budget = body?.optLong("budgetMs", DEFAULT_BUDGET_MS)?.coerceIn(1L, MAX_BUDGET_MS) ?: DEFAULT_BUDGET_MS
        val pending = PhoneServerPendingRequest(frame, op, now, now + budget, op in UI_OPS)
        if (body == null) {
            writer?.writeRefusal(pending, error(pending.requestId, ErrorCode.BAD_REQUEST, "request is not JSON"))
            return
        }
        running[pending.requestId] = pending
        if (pending.waitsForWorker) {
            arrivals.put(PhoneServerArrival(pending))
        } else {
            others.execute { execute(pending, body) }
        }
    }

    /** The UI worker: takes one arrival at a time until the STOP sentinel. */
    fun workLoop() {
        while (true) {
            val arrival = arrivals.take()
            val pending = arrival.request ?: return
            execute(pending, pending.frame.json())
        }
    }

    private fun execute(pending: PhoneServerPendingRequest, body: JSONObject) {
        pending.beginExecution(uptime(), 0L)
        try {
            if (pending.isAnswered) return
            val frames = try {
                if (uptime() >= pending.deadlineAtMillis) throw PhoneServerFailure(ErrorCode.TIMEOUT, "budget spent before start")
                answer(pending, body)
            } catch (failure: PhoneServerFailure) {
                writer?.writeRefusal(pending, error(pending.requestId, failure.code, failure.message))
                return
            } catch (e: Exception) {
                if (e is InterruptedException) Thread.currentThread().interrupt()
                writer?.writeRefusal(pending, error(pending.requestId, ErrorCode.FAILED, e.javaClass.simpleName))
                return
            }
            writer?.writeAnswer(pending, pending.deadlineAtMillis + DELIVER_GRACE_MS, frames)
        } finally {
            pending.markFinished()
            running.remove(pending.requestId)
        }
    }

    /** Runs [pending]'s operation; the answer frames, the RESPONSE last. */
    private fun answer(pending: PhoneServerPendingRequest, body: JSONObject): List<Frame> {
        val id = pending.requestId
        val result: JSONObject = when (pending.op) {
            "tap" -> mapIntResult(ui.tap(body.getInt("x"), body.getInt("y")))
            "swipe" -> mapIntResult(
                ui.swipe(body.getInt("fromX"), body.getInt("fromY"), body.getInt("toX"), body.getInt("toY"),
                    body.optLong("durationMs", 300L)),
            )
            "key" -> mapIntResult(ui.key(body.getString("key")))
            "type" -> JSONObject().put("outcome", ui.type(body.getString("text")).name)
            "launch" -> mapIntResult(ui.launch(body.getString("package")))
            "screen" -> {
                val screen = ui.screen(PhoneTreeBudget.monotonic(pending.deadlineAtMillis - uptime()))
                if (body.optBoolean("shot", false)) {
                    val shot = ui.screenshot()
                    return listOf(Frame(FrameType.DATA, arguments.generation, id, shot), frame(FrameType.RESPONSE, id, screen))
                }
                screen
            }
            "wait_idle" -> JSONObject().put("idle", ui.waitIdle(body.optLong("timeoutMs", 3_000L), pending.deadlineAtMillis))
            "ime_arm" -> JSONObject().put("armed", ui.armIme())
            "ime_release" -> {
                val result = ui.reclaimIme()
                if (result == ReclaimResult.PENDING) ui.reclaimQueue.schedule()
                JSONObject().put("result", result.name)
            }
            "apps" -> apps(body.optString("package").ifEmpty { null })
            "return" -> returnToApp(body)
            "shell" -> applyGroupLine(processGroup, body.getString("command"))
            "file_channel" -> {
                fileChannels.open(body.getInt("port"), body.getString("nonce"), body.getString("service"),
                    body.optString("command").ifEmpty { null })
                JSONObject().put("accepted", true)
            }
            else -> throw PhoneServerFailure(ErrorCode.UNSUPPORTED_OP, "no helper op '${pending.op}'")
        }
        return listOf(frame(FrameType.RESPONSE, id, result))
    }

    private fun apps(filter: String?): JSONObject = when (val read = packages.packages(filter)) {
        is PhonePackageRead.Failed -> throw PhoneServerFailure(ErrorCode.FAILED, read.reason)
        is PhonePackageRead.Found -> JSONObject().put(
            "packages",
            JSONArray(read.packages.map { facts ->
                JSONObject()
                    .put("package", facts.packageName)
                    .put("versionName", facts.versionName)
                    .put("versionCode", facts.versionCode)
                    .put("system", facts.isSystem)
                    .put("lastUpdateTime", facts.lastUpdateTime)
                    .put("label", facts.nonLocalizedLabel ?: JSONObject.NULL)
            }),
        )
    }

    /** `am start` of the app's activity; am's own report tells when the app was in front already. */
    private fun returnToApp(body: JSONObject): JSONObject {
        val purpose = ForegroundKind.entries.firstOrNull { it.name == body.optString("purpose") } ?: ForegroundKind.RETURN
        // A bare activity class is the app's own.
        val command = PhoneServerReturnStart.command(
            body.getString("component").let { if ('/' in it) it else "${arguments.appPackage}/$it" },
            body.optString("conversationId").ifEmpty { null },
            purpose,
        )
        val result = ui.runCommand(command, COMMAND_TIMEOUT_MS)
        if (result.exitCode != 0 || result.output.contains("Error:")) {
            throw PhoneServerFailure(ErrorCode.FAILED, result.output.take(200))
        }
        if (result.output.contains("brought to the front") || result.output.contains("currently running top-most instance")) {
            throw PhoneServerFailure(ErrorCode.ALREADY_FOREGROUND, "the app was already in front")
        }
        return JSONObject().put("started", true)
    }

    /** Tells the app every few seconds that its long requests are still running. */
    private fun reportProgress() {
        val frames = writer ?: return
        val now = uptime()
        for (pending in running.values) {
            if (pending.isAnswered || pending.isFinished) continue
            if (now - pending.arrivedAtMillis >= SLOW_MS && pending.claimSlowLog()) {
                Log.i(tag, "PU2_SERVER_SLOW op=${pending.op}")
            }
            pending.progressSeen = ui.progressEpoch()
            pending.lastProgressAtMillis = now
            frames.write(frame(FrameType.PROGRESS, pending.requestId, JSONObject().put("op", pending.op)))
        }
    }

    private fun stop(peer: PhoneServerPeer) {
        if (stopped.compareAndSet(false, true)) peer.close()
    }

    private fun shutdown() {
        stopped.set(true)
        arrivals.put(PhoneServerArrival.STOP)
        ticker.shutdownNow()
        others.shutdownNow()
        children.close()
        children.destroyAll()
        fileChannels.close()
        ui.close()
        runCatching { writer?.stop() }
    }

    private fun frame(type: FrameType, requestId: Long, body: JSONObject): Frame =
        Frame(type, arguments.generation, requestId, body.toString().toByteArray(Charsets.UTF_8))

    private fun error(requestId: Long, code: ErrorCode, message: String?): Frame =
        frame(FrameType.ERROR, requestId, JSONObject().put("code", code.name).put("message", message ?: code.name))

    private fun socketPeer(socket: Socket): PhoneServerPeer = object : PhoneServerPeer {
        override fun getInput(): InputStream = socket.getInputStream()
        override fun getOutput(): OutputStream = socket.getOutputStream()
        override fun close() {
            runCatching { socket.close() }
        }
    }

    /** A request's failure, answered to the app as an ERROR frame with [code]. */
    class PhoneServerFailure(val code: ErrorCode, message: String?) : Exception(message)

    private object Daemons {
        fun daemon(runnable: Runnable, name: String): Thread = Thread(runnable, name).apply { isDaemon = true }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 3_000
        const val ACCEPT_TIMEOUT_MS = 20_000L
        const val WRITE_TIMEOUT_MS = 5_000L
        const val DEFAULT_BUDGET_MS = 10_000L
        const val MAX_BUDGET_MS = 120_000L
        const val DELIVER_GRACE_MS = 1_000L
        const val PROGRESS_MS = 2_000L
        const val SLOW_MS = 5_000L
        const val COMMAND_TIMEOUT_MS = 10_000L
        private val UI_OPS = setOf("tap", "swipe", "key", "type", "launch", "screen", "wait_idle", "ime_arm", "ime_release")

        private fun uptime(): Long = SystemClock.uptimeMillis()

        /** One `key=value` field of a log line. */
        @JvmStatic
        fun applyStringPair(key: String, value: String): String = "$key=$value"

        /** The package source the session reads apps from. */
        @JvmStatic
        fun supplyDefault(): PhonePackageSource = ShellPhonePackageSource()

        @JvmStatic
        fun runSession(session: PhoneServerSession) = session.workLoop()

        /** Runs a `shell` op's command line to its end: its output and exit status. */
        @JvmStatic
        fun applyGroupLine(group: PhoneServerProcessGroup, line: String): JSONObject {
            val process = group.startShell(line)
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            val exit = if (process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) process.exitValue() else {
                group.terminate(process)
                throw PhoneServerFailure(ErrorCode.TIMEOUT, "command did not end")
            }
            return JSONObject().put("exitCode", exit).put("output", output)
        }

        /** True once [completed] is set or the session has stopped. */
        @JvmStatic
        fun checkCompleted(completed: AtomicBoolean, session: PhoneServerSession): Boolean =
            completed.get() || session.stopped.get()

        @JvmStatic
        fun servePeer(session: PhoneServerSession, peer: PhoneServerPeer): Int {
            val identity = PhoneServerIdentity.selfIdentity(session.arguments.apkPath, session.arguments.appPackage)
                ?: return 3
            return session.serve(peer, identity)
        }

        @JvmStatic
        fun fromArguments(arguments: PhoneServerArguments): PhoneServerSession = PhoneServerSession(arguments, "keva-phone-server")

        @JvmStatic
        fun mapIntValue(value: Int): JSONObject = JSONObject().put("value", value)

        @JvmStatic
        fun mapLongValue(value: Long): JSONObject = JSONObject().put("value", value)

        @JvmStatic
        fun mapStringValue(value: String): JSONObject = JSONObject().put("value", value)

        /** An app that reached the abstract socket through adbd, as a peer. */
        @JvmStatic
        fun mapSocket(socket: LocalSocket): PhoneServerPeer = object : PhoneServerPeer {
            override fun getInput(): InputStream = socket.inputStream
            override fun getOutput(): OutputStream = socket.outputStream
            override fun close() {
                runCatching { socket.close() }
            }
        }

        /** A command's exit status as an answer; a nonzero status fails the request. */
        @JvmStatic
        fun mapIntResult(exitCode: Int): JSONObject {
            if (exitCode != 0) throw PhoneServerFailure(ErrorCode.FAILED, "command exited with $exitCode")
            return JSONObject().put("exitCode", exitCode)
        }

        /** Runs [task] on the UI worker's turn: under the UI's IME lock, with [surface] read. */
        @JvmStatic
        fun runOnSurface(task: () -> Any?, session: PhoneServerSession, surface: PhoneServerUiSurface): Any? =
            PhoneServerUi.runUnderImeLock(session.ui) { surface.refresh(session.ui); task() }

        /** Orders two session names; a missing one first. */
        @JvmStatic
        fun compareSessions(first: String?, second: String?): Int = compareValues(first, second)
    }
}
