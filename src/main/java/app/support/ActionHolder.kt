package app.support

import android.os.SystemClock

/**
 * A drop counter with its report: [trip] counts one dropped item and hands the count gathered so
 * far to [onFlush] at most once a minute; whoever zeroes [count] under this object's lock flushes
 * what it took.
 */
class ActionHolder(val onFlush: (Any?) -> Any?) {
    var count = 0
    private var lastFlushAt = 0L

    fun trip() {
        val pending = synchronized(this) {
            count++
            val now = SystemClock.elapsedRealtime()
            if (lastFlushAt != 0L && now - lastFlushAt < 60_000L) return
            lastFlushAt = now
            count.also { count = 0 }
        }
        onFlush.invoke(pending)
    }
}
