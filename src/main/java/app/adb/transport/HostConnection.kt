package app.adb.transport

import keva.protocol.Frame
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One link between the app and a running helper of [generation]: the [transport] frames travel
 * over, the [owner] host, and the requests on it that wait for an answer.
 */
class HostConnection(
    @JvmField val owner: PhoneHost,
    @JvmField val generation: Long,
    @JvmField val transport: StreamChannel?,
    @JvmField val config: Config,
) {
    /**
     * [lastSeenMs] is the owner's clock when the helper was last heard from; [handle] holds the
     * link open (the socket, or the adb connection that carries the stream).
     */
    class Config(@Volatile @JvmField var lastSeenMs: Long, @JvmField val handle: Closeable)

    /** Ids of the requests sent with a budget that are not answered yet. */
    @JvmField
    val pendingRequests: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /** One frame is written at a time. */
    internal val writeLock = Any()

    private val answers = ConcurrentHashMap<Long, Answer>()

    /** Where the answer of one request arrives; [progressAt] moves on each PROGRESS frame. */
    internal class Answer(@Volatile var progressAt: Long) {
        private val done = CountDownLatch(1)

        @Volatile
        var frame: Frame? = null
            private set

        fun complete(frame: Frame?) {
            this.frame = frame
            done.countDown()
        }

        fun await(millis: Long): Boolean = done.await(millis.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    internal fun expect(requestId: Long, now: Long): Answer = Answer(now).also { answers[requestId] = it }

    internal fun answer(requestId: Long): Answer? = answers[requestId]

    internal fun forget(requestId: Long) {
        answers.remove(requestId)
        pendingRequests.remove(requestId)
    }

    /** Ends every waiting request without an answer, so its caller sees the link gone. */
    internal fun abandonAll() {
        val waiting = answers.values.toList()
        answers.clear()
        pendingRequests.clear()
        waiting.forEach { it.complete(null) }
    }
}
