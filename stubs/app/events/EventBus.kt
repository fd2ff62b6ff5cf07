// Stand-in for Media3 ExoPlayer's analytics event dispatch (the collector that stamps each player
// event and hands it to the player's analytics listeners), which media3-exoplayer keeps internal.
// Only the members that the player code calls.
package app.events

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** Hands player events to [listeners], each with its id and event flag, in dispatch order. */
class EventBus {
    private val lastId = AtomicLong()
    private val pending = ArrayDeque<Triple<Long, Int, EventFactory>>()

    /** Hears every event: its id, its flag (such as 1028, player released) and the event. */
    val listeners = CopyOnWriteArrayList<(Long, Int, EventFactory) -> Unit>()

    /** Delivers the events dispatched so far. */
    val flusher = Flusher()

    /** The id of the next event. */
    fun obtainId(): Long = lastId.incrementAndGet()

    /** Queues the event and delivers the queue. */
    fun dispatch(id: Long, what: Int, event: EventFactory) {
        synchronized(pending) { pending.addLast(Triple(id, what, event)) }
        flusher.flush()
    }

    inner class Flusher {
        fun flush() {
            while (true) {
                val next = synchronized(pending) { pending.removeFirstOrNull() } ?: return
                for (listener in listeners) listener(next.first, next.second, next.third)
            }
        }
    }
}
