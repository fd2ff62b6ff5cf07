package app.common

import android.os.SystemClock
import app.phoneuse.PhoneUseRepository

/**
 * A merged lambda; [kind] is its slot in the group. Kind 3 builds the process's turn registry (the
 * one the agent managers and the task router share). Kind 8 reads the monotonic clock in
 * nanoseconds since boot, the clock that stamps a location fix's elapsedRealtimeNanos. Kind 9 does
 * nothing, for a cancellation that has nothing left to cancel. Kind 16 reads the agent's phone
 * activity mark now (0 before the phone-use state exists); kind 17 records that a return answered
 * the phone activity up to now. Kind 18 tells whether a return to the app is still wanted: the
 * app's main activity is not in front.
 */
class Clock(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        3 -> app.task.TurnRegistry()
        8 -> SystemClock.elapsedRealtimeNanos()
        9 -> Unit
        16 -> PhoneUseRepository.instance?.returnCoordinator?.hostBridge?.activityMarkProvider() ?: 0L
        17 -> PhoneUseRepository.instance?.returnCoordinator?.hostBridge?.markAnswered()
        18 -> PhoneUseRepository.instance?.returnCoordinator?.let { synchronized(it.lock) { !it.isReady() } } ?: true
        else -> throw IllegalArgumentException("kind $kind")
    }
}
