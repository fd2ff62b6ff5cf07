package poster

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.task.PostResult
import app.task.TaskTurnKey
import com.bririlor.bririlor.MainActivity
import model.ConversationTarget

/**
 * Return notifications on channel phone_use_setup, one per target and request: the request id is
 * the tag and the target id's hash the id, so a request posted again replaces its notification.
 * A turn key stands for its conversation's target.
 */
class NotificationRegistry(private val context: Context) {
    val store = Poster()

    /** Whether a notification for [requestId] is already showing for [target]. */
    fun supportsRequest(target: ConversationTarget, requestId: String): Boolean =
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.activeNotifications.any { it.tag == requestId && it.id == target.id.hashCode() }
        }.getOrDefault(false)

    fun supportsRequest(key: TaskTurnKey, requestId: String): Boolean = supportsRequest(targetOf(key), requestId)

    fun cancel(key: TaskTurnKey, requestId: String): Boolean = cancel(targetOf(key), requestId)

    private fun targetOf(key: TaskTurnKey) = ConversationTarget(key.appConversationId)

    /** Cancels the notification; true when one was showing. */
    fun cancel(target: ConversationTarget, requestId: String): Boolean {
        val showing = supportsRequest(target, requestId)
        NotificationManagerCompat.from(context).cancel(requestId, target.id.hashCode())
        return showing
    }

    inner class Poster {
        fun post(key: TaskTurnKey, requestId: String, silent: Boolean, text: String?): PostResult =
            post(targetOf(key), requestId, silent, text)

        fun post(target: ConversationTarget, requestId: String, silent: Boolean, text: String?): PostResult {
            val manager = NotificationManagerCompat.from(context)
            if (!manager.areNotificationsEnabled()) {
                return PostResult.NOT_POSTED
            }
            val replacing = supportsRequest(target, requestId)
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("phone_use_attention", "1")
                .putExtra("phone_use_conversation", target.id)
            // A request code per conversation keeps each target's intent apart under
            // FLAG_UPDATE_CURRENT.
            val pending = PendingIntent.getActivity(
                context,
                (target.id.hashCode() and 0xffff) + 4096,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, "phone_use_setup")
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
                // A return without text of its own says the task needs the person.
                .setContentText(text ?: context.getString(com.bririlor.bririlor.R.string.task_alert_attention))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setSilent(silent)
                .build()
            return runCatching {
                manager.notify(requestId, target.id.hashCode(), notification)
                if (replacing) PostResult.UPDATED else PostResult.POSTED
            }.getOrDefault(PostResult.NOT_POSTED)
        }
    }
}
