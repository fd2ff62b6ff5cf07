package app.phoneuse2

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.Process
import android.util.Log
import app.io.ConnectionStreams
import app.runtime.CallbackDispatcher
import app.runtime.TaskInvoker
import app.runtime.ThreadNameFactory
import app.runtime.bindToPath
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Connection-per-request server on a local (abstract-free, file-bound) socket.
class PhoneIpcServer2(
    private val socketDir: File,
    private val bindSocket: (File) -> BindResult,
    private val peerUidOf: (LocalSocket) -> Int?,
    private val clock: () -> Long,
    // Receives each request line together with its response writer.
    private val router: CallbackDispatcher,
) {
    val directory: File get() = socketDir
    val socketFile = File(socketDir, SOCKET_NAME)

    @Volatile
    var serverSocket: LocalServerSocket? = null
    val running = AtomicBoolean(false)

    /** Set once listening started; a failed bind clears it so a later start retries. */
    val started = AtomicBoolean(false)

    // Each connection is handled on its own worker, so a slow command never blocks accepting.
    private val workers: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "keva-phone-ipc-conn").apply { isDaemon = true }
    }

    // Number of requests handed off to a worker that have not yet closed their socket.
    private val requestCount = AtomicInteger(0)

    // Open client sockets.
    private val activeConnections = ConcurrentHashMap.newKeySet<LocalSocket>()

    // Only the first failure while running stops the listener; later calls do nothing.
    fun onAcceptFailed(server: LocalServerSocket, socket: LocalSocket, error: Throwable) {
        if (running.compareAndSet(true, false)) {
            runCatching { server.close() }
            runCatching { socket.close() }
            Log.w(
                TAG,
                "accept failed: " + error.javaClass.simpleName +
                    "; listener stopped, will rebind on the next ensureStarted"
            )
        }
    }

    /** Binds the listening socket at [file]. */
    fun bind(file: File): BindResult = bindSocket(file)

    /**
     * Accepts clients until the listener stops. Only a peer running as this app's own uid is
     * served; any other peer is closed at once.
     */
    fun acceptLoop(bound: BindResult) {
        val server = bound.serverSocket
        running.set(true)
        while (running.get()) {
            val socket = try {
                server.accept()
            } catch (e: Throwable) {
                onAcceptFailed(server, bound.socket, e)
                return
            }
            val uid = runCatching { peerUidOf(socket) }.getOrNull()
            if (uid == null || uid != Process.myUid()) {
                Log.w(TAG, "refused a peer of another uid")
                runCatching { socket.close() }
                continue
            }
            val connection = AcceptedConnection(socket, this)
            activeConnections.add(socket)
            requestCount.incrementAndGet()
            workers.execute {
                try {
                    handleConnection(connection)
                } finally {
                    closeConnection(connection)
                }
            }
        }
    }

    /** Closes [connection]'s socket because of [reason]; its pending write watchdog is dropped. */
    fun killSocket(connection: AcceptedConnection, reason: String) {
        Log.w(TAG, "closing a connection: $reason")
        closeConnection(connection)
    }

    private fun closeConnection(connection: AcceptedConnection) {
        if (!connection.closed.compareAndSet(false, true)) return
        connection.writeTimeout.getAndSet(null)?.cancel(false)
        val socket = connection.socket as LocalSocket
        runCatching { socket.close() }
        if (activeConnections.remove(socket)) requestCount.decrementAndGet()
    }

    fun handleConnection(m: AcceptedConnection) {
        val socket = m.socket as LocalSocket
        try { socket.soTimeout = SO_TIMEOUT_MS } catch (e: Exception) { return }
        val input = BufferedInputStream(socket.inputStream)
        val writer = PhoneIpcResponseWriter(
            BufferedOutputStream(WriteWatchdogStream(m, socket.outputStream))
        )

        val cmdLine: String? = try {
            readRequestLine(input)
        } catch (e: ProtocolException) {
            // Malformed request: answer with the error instead of routing it.
            PhoneIpcResponseWriter.writeError(writer, e.code, null, e.detail)
            return
        } catch (e: Exception) {
            Log.w(TAG, "request read failed: ${e.javaClass.simpleName}")
            return
        }
        if (cmdLine == null) return

        router(cmdLine, writer, TaskInvoker(ConnectionStreams(socket, input), 10))
    }

    /** The listening socket and the bound socket it was made from. */
    class BindResult(val serverSocket: LocalServerSocket, val socket: LocalSocket)

    companion object {
        private const val TAG = "keva-phone-ipc"
        private const val SOCKET_NAME = "phone-v1.sock"
        private const val SO_TIMEOUT_MS = 3000
        private const val MAX_REQUEST_BYTES = 1 shl 20

        /** Binds a filesystem-namespace socket at [file] and listens on it. */
        @JvmStatic
        fun bindFilesystem(file: File): BindResult {
            val socket = LocalSocket(LocalSocket.SOCKET_STREAM)
            socket.bindToPath(file.absolutePath)
            return BindResult(LocalServerSocket(socket.fileDescriptor), socket)
        }

        /** The uid of the process at the other end of [socket]; null when it cannot be read. */
        @JvmStatic
        fun peerUid(socket: LocalSocket): Int? = runCatching { socket.peerCredentials.uid }.getOrNull()

        // Shared single-thread scheduler for this server.
        @JvmField
        val scheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor(ThreadNameFactory(19))

        // Reads one '\n'-terminated request line; null when the stream ends before any byte.
        fun readRequestLine(input: InputStream): String? {
            val buffer = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b == -1) {
                    return if (buffer.size() == 0) null else buffer.toString(Charsets.UTF_8.name())
                }
                if (b == '\n'.code) return buffer.toString(Charsets.UTF_8.name())
                if (buffer.size() >= MAX_REQUEST_BYTES) {
                    throw ProtocolException(HttpStatus.INVALID_REQUEST, "the request line is too long")
                }
                buffer.write(b)
            }
        }
    }
}
