package app.adb.transport

import android.os.SystemClock
import app.diagnostics2.DeviceDiagnostics
import app.runtime.DispatchTask
import app.runtime.ThreadNameFactory
import app.support.HashUtils
import com.bririlor.bririlor.phoneuse.adb.AdbConnection
import com.bririlor.bririlor.phoneuse.adb.AdbError
import com.bririlor.bririlor.phoneuse.adb.AdbException
import host.HostRegistry
import keva.protocol.Frame
import keva.protocol.FrameCodec
import keva.protocol.FrameType
import keva.protocol.ProtocolException
import org.json.JSONObject
import state.AckState
import state.ArmState
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The app's link to the shell-uid helper. Every field below is guarded by [stateLock].
 *
 * [activate] starts the helper (`PhoneServerMain`) through adb and links to it: the helper
 * connects back to a loopback port of the app (the DIRECT route), or, when it cannot, the app
 * reaches its abstract socket through adbd (the ADB route). The helper's first frame is READY
 * with its build and a session key; then the app sends heartbeats and requests, and a read
 * loop takes the helper's answers.
 *
 * @param clock the time in milliseconds used for acks and request budgets
 * @param timeSource true while the heartbeat loop should keep running; it paces the loop
 */
class PhoneHost(
    @JvmField val clock: () -> Long = { SystemClock.elapsedRealtime() },
    @JvmField val timeSource: () -> Boolean = ::heartbeatPause,
) : HostEngine() {
    @JvmField
    var state: HostState = HostState.IDLE

    // Time of the last ack from the helper, by [clock].
    @JvmField
    var lastAckMillis: Long = 0L

    // The route of the active session; null while no session is active.
    @JvmField
    var activeRoute: Route? = null

    // The linked connection; null while none is.
    @JvmField
    var session: HostConnection? = null

    @JvmField
    var lastError: ErrorCode? = null

    // The helper generation this host runs or last ran.
    @JvmField
    var epoch: Long = 0L

    @JvmField
    var build: BuildInfo? = null

    @JvmField
    var arm: ArmState = ArmState.IDLE

    @JvmField
    var ack: AckState = AckState.NONE

    @JvmField
    val logger = Logger()

    private val nextRequestId = AtomicLong(1L)

    override fun state(): HostState = synchronized(stateLock) { state }

    /** How the active session is reached, and the key it shares with the helper, if any. */
    class Route(val mode: HostSession, val sessionKey: ByteArray?)

    /** Diagnostics lines of this host, under its current generation. */
    inner class Logger {
        fun log(code: String, vararg fields: Pair<String, Any?>) = DeviceDiagnostics.log(code, epoch, *fields)
    }

    /** The state, generation, helper build and last error, read together. */
    fun currentStatus(): HostStatus = synchronized(stateLock) {
        if (state == HostState.ACTIVE && clock() - lastAckMillis > ACK_TIMEOUT_MS) ack = AckState.STALE
        HostStatus(epoch, state, build, lastError)
    }

    /**
     * Starts the helper of [generation] over [connection] (an authenticated adb link to this
     * phone) from the APK at [apkPath], links to it and returns the helper's build. On any
     * failure the host is STOPPED with HELPER_UNAVAILABLE and the failure is rethrown.
     */
    fun activate(connection: AdbConnection, apkPath: String, appPackage: String, generation: Long): BuildInfo {
        val previous = synchronized(stateLock) {
            val old = session
            session = null
            epoch = generation
            state = HostState.CONNECTING
            arm = ArmState.LAUNCHING
            ack = AckState.NONE
            lastError = null
            activeRoute = null
            build = null
            old
        }
        previous?.let { close(it, StopReason.REPLACED) }
        val socketName = "keva-phone-$generation"
        try {
            val linked = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
                server.soTimeout = LIVENESS_POLL_MS.toInt()
                val pid = String(connection.shell(launchCommand(apkPath, appPackage, generation, socketName, server.localPort))).trim().toLong()
                synchronized(stateLock) { if (epoch == generation) arm = ArmState.AWAITING_READY }
                // The helper is waited for while its process lives, however long it takes to start.
                val fallbackAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CONNECT_BACK_MS)
                var link: Link? = null
                while (link == null) {
                    link = try {
                        val socket = server.accept()
                        socket.tcpNoDelay = true
                        socket.soTimeout = READY_TIMEOUT_MS.toInt()
                        Link(SocketTransport(socket), HostSession.DIRECT, socket) { socket.soTimeout = 0 }
                    } catch (noConnectBack: SocketTimeoutException) {
                        // Past CONNECT_BACK_MS the helper may not reach the app's port: reach its socket
                        // through adbd, once it listens there.
                        if (System.nanoTime() - fallbackAt < 0) null else try {
                            Link(AdbServiceChannel(connection.openService("localabstract:$socketName", true)), HostSession.ADB, connection) {}
                        } catch (notListening: AdbException) {
                            if (notListening.code != AdbError.SERVICE_UNAVAILABLE) throw notListening
                            null
                        }
                    }
                    if (link == null && String(connection.shell("grep -q '^State:.*[RSD]' /proc/$pid/status && echo up")).trim() != "up") {
                        throw HostException(ErrorCode.HELPER_UNAVAILABLE, "the helper ended before linking")
                    }
                }
                link
            }
            val ready = try {
                FrameCodec.readFrame(linked.transport.input)
            } catch (e: Exception) {
                linked.transport.close()
                runCatching { linked.handle.close() }
                throw e
            }
            linked.afterReady()
            if (ready.type != FrameType.READY || ready.generation != generation) {
                linked.transport.close()
                runCatching { linked.handle.close() }
                throw ProtocolException(ErrorCode.PROTOCOL_ERROR)
            }
            val info = ready.json()
            val helperBuild = BuildInfo(info.getLong("versionCode"), info.getString("apkSha256"))
            val key = info.optString("sessionKey").takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) }
            val conn = HostConnection(this, generation, linked.transport, HostConnection.Config(clock(), linked.handle))
            val current = synchronized(stateLock) {
                if (epoch != generation) {
                    false
                } else {
                    session = conn
                    state = HostState.ACTIVE
                    arm = ArmState.ARMED
                    lastAckMillis = clock()
                    activeRoute = Route(linked.mode, key)
                    build = helperBuild
                    (stateLock as Object).notifyAll()
                    true
                }
            }
            if (!current) {
                close(conn, StopReason.REPLACED)
                throw HostException(ErrorCode.CANCELLED, "a newer helper generation replaced this one")
            }
            HostRegistry.current = host.HostConnection(host.HostState(generation))
            HashUtils.newNamedThread(ChannelTask(this, conn, 1), "keva-host-read", true).start()
            HashUtils.newNamedThread(ChannelTask(this, conn, 0), "keva-host-heartbeat", true).start()
            logger.log("CTL_HOST_ACTIVE", "route" to linked.mode.name, "versionCode" to helperBuild.versionCode)
            return helperBuild
        } catch (failure: Exception) {
            synchronized(stateLock) {
                if (epoch == generation && session == null) {
                    state = HostState.STOPPED
                    arm = ArmState.FAILED
                    lastError = (failure as? HostException)?.code ?: ErrorCode.HELPER_UNAVAILABLE
                    (stateLock as Object).notifyAll()
                }
            }
            logger.log("CTL_HOST_ACTIVATE_FAILED", "error" to failure.javaClass.simpleName)
            throw failure
        }
    }

    private class Link(
        val transport: StreamChannel,
        val mode: HostSession,
        val handle: java.io.Closeable,
        val afterReady: () -> Unit,
    )

    /** Stops the linked helper for [reason]: it is asked to end and the link is closed. */
    fun deactivate(reason: StopReason) {
        val conn = synchronized(stateLock) {
            val old = session
            session = null
            activeRoute = null
            state = HostState.STOPPED
            arm = ArmState.IDLE
            (stateLock as Object).notifyAll()
            old
        }
        HostRegistry.current?.state?.cancelled = reason == StopReason.USER_STOPPED
        HostRegistry.current = null
        if (conn != null) close(conn, reason)
        logger.log("CTL_HOST_STOPPED", "reason" to reason.name)
    }

    private fun close(conn: HostConnection, reason: StopReason) {
        runCatching { send(conn, FrameType.SHUTDOWN, JSONObject().put("reason", reason.name), null, null, null) }
        conn.abandonAll()
        runCatching { conn.transport?.close() }
        runCatching { conn.config.handle.close() }
    }

    /**
     * Sends one frame on [connection]. A REQUEST without [requestId] gets the next id. With a
     * [deadline] the request's remaining budget goes into [payload] as `budgetMs`, and
     * [onBudgetMs] learns the id and deadline. A write that does not finish within 5 seconds
     * fails the connection. Returns the request id (0 for frames without one).
     */
    fun send(
        connection: HostConnection,
        type: FrameType,
        payload: JSONObject,
        requestId: Long?,
        deadline: Long?,
        onBudgetMs: ((Long, Long) -> Unit)?,
    ): Long {
        val id = requestId ?: if (type == FrameType.REQUEST) nextRequestId.getAndIncrement() else 0L
        if (deadline != null) BudgetUpdater(onBudgetMs, payload, deadline, this, connection).invoke(id)
        if (type == FrameType.HEARTBEAT) synchronized(stateLock) { if (ack != AckState.STALE) ack = AckState.PENDING }
        val transport = connection.transport ?: throw HostException(ErrorCode.HELPER_UNAVAILABLE)
        val frame = Frame(type, connection.generation, id, payload.toString().toByteArray(Charsets.UTF_8))
        val written = AtomicBoolean(false)
        val watchdog = sendTimer.schedule(DispatchTask(written, this, connection, 8), SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        try {
            synchronized(connection.writeLock) { FrameCodec.writeFrame(transport.output, frame) }
        } finally {
            written.set(true)
            watchdog.cancel(false)
        }
        return id
    }

    /**
     * Fails [connection] with [code] when it is still the linked one: the host stops, waiting
     * requests end without an answer and the link is closed.
     */
    fun failAndRecord(connection: HostConnection, code: ErrorCode, cause: Throwable?) {
        val current = synchronized(stateLock) {
            if (session !== connection) {
                false
            } else {
                session = null
                activeRoute = null
                state = HostState.STOPPED
                arm = ArmState.FAILED
                lastError = code
                (stateLock as Object).notifyAll()
                true
            }
        }
        connection.abandonAll()
        runCatching { connection.transport?.close() }
        if (!current) return
        HostRegistry.current = null
        runCatching { connection.config.handle.close() }
        logger.log("CTL_HOST_FAILED", "code" to code.name, "error" to cause?.javaClass?.simpleName)
    }

    /** Takes one frame the helper sent on [connection]. */
    fun onFrame(connection: HostConnection, frame: Frame) {
        connection.config.lastSeenMs = clock()
        when (frame.type) {
            FrameType.READY -> logger.log("CTL_HOST_READY_AGAIN")
            FrameType.ACK -> synchronized(stateLock) {
                lastAckMillis = clock()
                ack = AckState.ACKED
                // An answer after a stale spell brings the host back.
                if (session === connection && state == HostState.DEGRADED) {
                    state = HostState.ACTIVE
                    lastError = null
                }
            }
            FrameType.RESPONSE, FrameType.ERROR -> connection.answer(frame.requestId)?.complete(frame)
            FrameType.PROGRESS -> connection.answer(frame.requestId)?.progressAt = clock()
            else -> failAndRecord(connection, ErrorCode.PROTOCOL_ERROR, null)
        }
    }

    /** Waits up to [timeoutMs] for the host to be ACTIVE; true when it is. */
    fun checkGate(timeoutMs: Long): Boolean = synchronized(stateLock) {
        val until = clock() + timeoutMs
        while (state != HostState.ACTIVE) {
            val left = until - clock()
            if (left <= 0L || state == HostState.STOPPED || state == HostState.IDLE) return false
            (stateLock as Object).wait(left)
        }
        true
    }

    /**
     * Runs the helper operation [op] with [body] and waits up to [timeoutMs], longer while the
     * helper reports progress, for its answer. Returns the RESPONSE frame and its JSON; an
     * ERROR answer, a gone link or the timeout throws [HostException].
     */
    fun request(op: String, body: JSONObject, timeoutMs: Long): Pair<Frame, JSONObject> {
        val conn = synchronized(stateLock) {
            session?.takeIf { state == HostState.ACTIVE || state == HostState.DEGRADED }
        } ?: throw HostException(ErrorCode.HELPER_UNAVAILABLE)
        val id = nextRequestId.getAndIncrement()
        val answer = conn.expect(id, clock())
        try {
            send(conn, FrameType.REQUEST, body.put("op", op), id, clock() + timeoutMs, null)
            while (!answer.await(minOf(timeoutMs, answer.progressAt + timeoutMs - clock()))) {
                if (clock() - answer.progressAt >= timeoutMs) {
                    runCatching { send(conn, FrameType.CANCEL, JSONObject(), id, null, null) }
                    throw HostException(ErrorCode.TIMEOUT, "helper op $op did not answer")
                }
            }
            val frame = answer.frame ?: throw HostException(ErrorCode.HELPER_UNAVAILABLE)
            val json = frame.json()
            if (frame.type == FrameType.ERROR) {
                val code = ErrorCode.entries.firstOrNull { it.name == json.optString("code") } ?: ErrorCode.FAILED
                throw HostException(code, json.optString("message").ifEmpty { null })
            }
            return frame to json
        } finally {
            conn.forget(id)
        }
    }

    override fun request(request: HostRequest, stillWanted: () -> Any?): HostResult {
        // A reason from the check stops the start before it goes out.
        val blocked = stillWanted()
        if (blocked != null) {
            logger.log("CTL_HOST_RETURN_BLOCKED", "reason" to blocked.toString())
            return HostResult(ErrorCode.CANCELLED)
        }
        val body = JSONObject()
            .put("component", request.component)
            .put("purpose", request.purpose.name)
            .put("reason", request.reason?.toString())
        request.detail?.let { body.put("conversationId", it) }
        return try {
            request("return", body, RETURN_TIMEOUT_MS)
            HostResult(null)
        } catch (e: HostException) {
            HostResult(e.code)
        }
    }

    /** Records how opening a file channel went: [error] when it failed, [opened] when it is open. */
    fun noteFileChannel(error: Throwable?, opened: Boolean) {
        logger.log("CTL_HOST_FILE_CHANNEL", "opened" to opened, "error" to error?.javaClass?.simpleName)
    }

    /**
     * Accepts the helper's file-channel connection on [server] within [timeoutMs]: the helper
     * first proves it holds the session's key with HMAC-SHA256(sessionKey, nonce). Returns the
     * channel's streams, or null when no helper came, the proof is wrong or [route] is no longer
     * the active one.
     */
    fun acceptFileChannel(
        route: Route,
        server: ServerSocket,
        nonce: ByteArray,
        sessionKey: ByteArray,
        timeoutMs: Long,
    ): SocketStreams? {
        server.soTimeout = timeoutMs.toInt()
        val socket = try {
            server.accept()
        } catch (e: SocketTimeoutException) {
            return null
        }
        val streams = SocketStreams(socket)
        try {
            socket.soTimeout = timeoutMs.toInt()
            val proof = ByteArray(PROOF_BYTES)
            DataInputStream(streams.input).readFully(proof)
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(sessionKey, "HmacSHA256")) }
            val current = synchronized(stateLock) { activeRoute === route }
            if (!current || !MessageDigest.isEqual(proof, mac.doFinal(nonce))) {
                streams.close()
                return null
            }
            socket.soTimeout = 0
            return streams
        } catch (e: Exception) {
            streams.close()
            throw e
        }
    }

    companion object {
        const val HEARTBEAT_MS = 5_000L
        const val ACK_TIMEOUT_MS = 20_000L
        const val SEND_TIMEOUT_MS = 5_000L
        const val CONNECT_BACK_MS = 10_000L
        const val LIVENESS_POLL_MS = 1_000L
        const val READY_TIMEOUT_MS = 15_000L
        const val RETURN_TIMEOUT_MS = 10_000L
        const val PROOF_BYTES = 32
        const val MAIN_CLASS = "com.bririlor.bririlor.phoneuse.shell.server.PhoneServerMain"

        private val sendTimer = Executors.newSingleThreadScheduledExecutor(ThreadNameFactory(21))

        /** Paces the heartbeat loop: false once the thread is interrupted. */
        @JvmStatic
        fun heartbeatPause(): Boolean = try {
            Thread.sleep(HEARTBEAT_MS)
            true
        } catch (e: InterruptedException) {
            false
        }

        private fun quote(text: String): String = "'${text.replace("'", "'\\''")}'"

        /**
         * The adb shell command that starts the helper detached from the shell, in its own
         * session, so the command returns while the helper runs on; it prints the helper's pid.
         */
        @JvmStatic
        fun launchCommand(apkPath: String, appPackage: String, generation: Long, socketName: String, port: Int): String =
            "CLASSPATH=${quote(apkPath)} /system/bin/setsid /system/bin/app_process /system/bin $MAIN_CLASS " +
                "--socket=$socketName --generation=$generation --app-package=$appPackage --apk=${quote(apkPath)} " +
                "--callback-port=$port </dev/null >/dev/null 2>&1 & echo $!"
    }
}
