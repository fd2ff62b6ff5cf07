package prompt

import notification.PostedQuestion
import poster.NotificationRegistry

/** Holds the return notification posted for the current question; [posted] is guarded by [lock]. */
class QuestionPrompter(val registry: NotificationRegistry) {
    val lock = Any()
    var posted: PostedQuestion? = null

    /** Cancels the posted notification, if any. */
    fun dismiss() {
        val current = synchronized(lock) {
            val p = posted
            posted = null
            p
        } ?: return
        registry.cancel(current.candidate.target, current.requestId)
    }
}
