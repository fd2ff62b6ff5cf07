package app.phoneuse

import android.os.SystemClock

/** Kinds 7 and 8: the monotonic clock in ms used to stamp and check return candidates. */
internal class LocalCallback(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        7, 8 -> SystemClock.elapsedRealtime()
        else -> throw IllegalArgumentException("kind $kind")
    }
}
