package app.alerts

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.core.SessionState
import app.runtime.ResultCallback
import app.task.TaskAlertResources
import app.task.TaskTurnKey
import com.bririlor.bririlor.MainActivity

/**
 * Builds task alerts on the result channel; a tap opens the app at the turn's conversation.
 */
internal class TaskAlertBuilder(
    private val context: Context,
    private val resources: TaskAlertResources,
) {
    fun build(key: TaskTurnKey, notificationId: Int, text: String): Notification {
        val channelId = "task_result"
        // A notification on a missing channel is dropped, so the channel is created first, by the
        // app's channel setup (ResultCallback kind 4: localized name, default importance).
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager != null && manager.getNotificationChannel(channelId) == null) {
            ResultCallback(4, manager, SessionState(context, null, null, null, null)).invoke(channelId)
        }
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("phone_use_conversation", key.appConversationId)
        // The notification id as request code keeps each alert's intent apart under
        // FLAG_UPDATE_CURRENT.
        val pending = PendingIntent.getActivity(
            context,
            notificationId,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(text)
            .setContentIntent(pending)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .build()
    }
}
