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
