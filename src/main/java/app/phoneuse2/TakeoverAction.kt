package app.phoneuse2

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The user's takeover from the overlay's capsule ([kind] 0), run as the condition of the
 * capsule's takeover notice: while [target] is still the task that runs, the phone is locked for
 * the agent (its commands are refused as taken over) until the user resumes. Returns whether the
 * takeover holds.
 */
class TakeoverAction(
    private val controller: PhoneIpcController,
    private val target: Session,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        0 -> {
            val registry = controller.sessionState
            if (registry.isTaskCurrent(target)) {
                (registry.appDataDir as AtomicBoolean).set(true)
                true
            } else {
                false
            }
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
