package app.task

import android.app.Notification
import app.alerts.TaskAlertBuilder

/**
 * Decides the alert of a terminal turn outcome and builds it with the alert's text.
 */
internal class WakeLockHolder(
    private val alertBuilder: TaskAlertBuilder,
    private val resources: TaskAlertResources,
    private val isConversationVisible: (String) -> Boolean,
) {
    /**
     * The alert [outcome] asks for, or null when none is due: the user stopped the turn, or the
     * conversation is on screen and shows the outcome itself.
     */
    fun alertFor(key: TaskTurnKey, outcome: PendingKind): Post? = when {
        outcome == PendingKind.USER_STOPPED -> null
        isConversationVisible(key.appConversationId) -> null
        outcome == PendingKind.SUCCEEDED -> Post(RequestOp.DONE)
        else -> Post(RequestOp.INCOMPLETE)
    }

    /** Builds [post] for the turn [key] as notification [notificationId]. */
    fun build(key: TaskTurnKey, post: Post, notificationId: Int): Notification {
        val text = when (post.kind) {
            RequestOp.DONE -> resources.lookupString("task_alert_done")
            RequestOp.INCOMPLETE -> resources.lookupString("task_alert_incomplete")
        }
        return alertBuilder.build(key, notificationId, text)
    }
}
