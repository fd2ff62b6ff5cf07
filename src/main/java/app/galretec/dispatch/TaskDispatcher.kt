package app.galretec.dispatch

import app.audio.AudioState
import app.galretec.egress.EgressProxy
import app.media.ValueTransform
import app.runtime.SwitchCallback
import app.transcode.EncodeSession
import app.transcode.JobManager
import app.transcode.MediaIpcServer
import app.transcode.SocketConnection
import java.net.Socket
import java.util.concurrent.CountDownLatch

/**
 * One Runnable for several small jobs, chosen by the kind fixed at construction. Each kind casts
 * its payloads to its own types, so a payload of the wrong type fails with ClassCastException.
 */
class TaskDispatcher(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
) : Runnable {
    constructor(kind: Int, first: Any?, second: Any?) : this(kind, first, second, null, null)

    /** Takes kind last, as the egress relay passes it. */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) :
        this(kind, first, second, third, fourth)

    override fun run() {
        when (kind) {
            // App start: records the exit reasons the system kept, then shuts the start executor
            // down. The same job as SwitchCallback kind 1.
            1 -> SwitchCallback(1, first, second).invoke()
            4 -> {
                val proxy = first as EgressProxy
                val upstream = second as Socket
                val client = third as Socket
                // The relay's second direction, upstream to client; the accepting thread pipes the
                // other one. Both sockets close once the latch counts both directions down.
                proxy.pipe(upstream, client, fourth as CountDownLatch, upstream, client)
            }
            // codex getState: the same job as SwitchCallback kind 12, which takes the holder first.
            5 -> SwitchCallback(12, second, first).invoke()
            8 -> {
                val connection = first as SocketConnection
                val server = second as MediaIpcServer
                try {
                    // Any failure of the handler ends only this client.
                    runCatching { server.handleConnection(connection) }
                } finally {
                    // The slot is freed before the close, which waits up to 3 s for the writer.
                    server.clients.remove(connection.connectionId)
                    server.activeClients.decrementAndGet()
                    connection.close()
                }
            }
            9 -> (first as JobManager).queueHeartbeat(second as EncodeSession)
            else -> {
                // Kind 15, and any kind not listed above.
                val state = first as AudioState
                val transform = second as ValueTransform
                // Runs on the background thread: the transform moves the background state on, and
                // the new state goes back to the foreground thread.
                val next = transform.invoke(state.backgroundState)
                state.backgroundState = next
                state.runInForeground(next)
            }
        }
    }
}
