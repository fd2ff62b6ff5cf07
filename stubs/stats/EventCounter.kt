// Stand-in for a piece of the closed AMap location SDK (its GNSS drift check), which no registry here serves.
package stats

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Counts named events of the location engine for its statistics upload. */
object EventCounter {

    private val counts = ConcurrentHashMap<String, AtomicLong>()

    @JvmStatic
    fun increment(name: String) {
        counts.getOrPut(name) { AtomicLong() }.incrementAndGet()
    }
}
