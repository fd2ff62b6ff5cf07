package app.galretec.time

import android.os.SystemClock

/**
 * A clock lambda; [kind] is its slot in the lambda group. Kind 15, the egress proxy's clock,
 * reads the monotonic milliseconds since boot, so its deadlines and cache ages do not move
 * when the wall clock is set.
 */
class ClockFunction(val kind: Int) : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
