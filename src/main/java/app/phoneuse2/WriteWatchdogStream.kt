package app.phoneuse2

import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gives the whole response 10 s from its first written byte. If it is not done by then, the socket
 * is killed. Later writes do not push the deadline back.
 */
class WriteWatchdogStream(
    private val timeoutState: AcceptedConnection,
    private val target: OutputStream,
) : OutputStream() {
    private val armed = AtomicBoolean(false)

    override fun write(b: Int) {
        // Single bytes go through the array write so they arm the timer as well.
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // The response deadline starts with the first written byte.
        if (armed.compareAndSet(false, true)) {
            val server = timeoutState.server
            val timeout = PhoneIpcServer2.scheduler.schedule({
                server.killSocket(
                    timeoutState,
                    "response write timeout",
                )
            }, 10_000L, TimeUnit.MILLISECONDS)
            timeoutState.writeTimeout.set(timeout)
            // If the connection closed before the timeout was stored, it is cancelled here so it
            // never fires on a closed connection.
            if (timeoutState.closed.get()) {
                timeout.cancel(false)
            }
        }
        target.write(b, off, len)
    }

    /**
     * Flush alone never arms the timer.
     */
    override fun flush() = target.flush()
}
