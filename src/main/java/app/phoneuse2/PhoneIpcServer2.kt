package app.phoneuse2

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.util.Log
import app.connection.AcceptedConnection
import app.io.ConnectionStreams
import app.runtime.CallbackDispatcher
import app.runtime.TaskInvoker
import app.runtime.ThreadNameFactory
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Connection-per-request server on a local (abstract-free, file-bound) socket.
class PhoneIpcServer2(
    private val socketDir: File,
    private val onRequestStart: (Any?) -> Unit,
    private val onRequestEnd: (Any?) -> Unit,
    private val onStop: () -> Unit,
    // Receives each request line together with its response writer.
    private val router: CallbackDispatcher,
) {
    private val socketFile = File(socketDir, SOCKET_NAME)

    private var serverSocket: LocalServerSocket? = null
    private val running = AtomicBoolean(false)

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
            writer.writeError(e.code, null, e.detail)
            return
        } catch (e: Exception) {
            Log.w(TAG, "request read failed: ${e.javaClass.simpleName}")
            return
        }
        if (cmdLine == null) return

        router(cmdLine, writer, TaskInvoker(ConnectionStreams(socket, input), 10))
    }

    companion object {
        private const val TAG = "keva-phone-ipc"
        private const val SOCKET_NAME = "phone-v1.sock"
        private const val SO_TIMEOUT_MS = 3000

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
                buffer.write(b)
            }
        }
    }
}
