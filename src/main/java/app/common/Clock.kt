package app.common

import android.os.SystemClock

/**
 * A merged lambda; [kind] is its slot in the group. Kind 3 builds the process's turn registry (the
 * one the agent managers and the task router share). Kind 8 reads the monotonic clock in
 * nanoseconds since boot, the clock that stamps a location fix's elapsedRealtimeNanos. Kind 9 does
 * nothing, for a cancellation that has nothing left to cancel.
 */
class Clock(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        3 -> app.task.TurnRegistry()
        8 -> SystemClock.elapsedRealtimeNanos()
        9 -> Unit
        else -> throw IllegalArgumentException("kind $kind")
    }
}
