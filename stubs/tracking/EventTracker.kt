// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package tracking

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Counts the location engine's numbered tracking events (such as 100738) for its statistics upload. */
object EventTracker {

    private val counts = ConcurrentHashMap<Int, AtomicLong>()

    @JvmStatic
    fun track(eventId: Int) {
        counts.getOrPut(eventId) { AtomicLong() }.incrementAndGet()
    }
}
