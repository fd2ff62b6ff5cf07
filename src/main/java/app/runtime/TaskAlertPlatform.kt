package app.runtime

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Posts task alerts through the system notification service.
 */
class TaskAlertPlatform(context: Context) {
    val notifier = Notifier(context)

    /**
     * Posts [notification] as [id]. Returns whether it reaches the user: false when the app's
     * notifications are off, its channel is blocked, or posting fails.
     */
    fun post(id: Int, notification: Notification): Boolean {
        val manager = NotificationManagerCompat.from(notifier.context)
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(notification.channelId)
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        return runCatching {
            notifier.notify(id, notification)
            true
        }.getOrDefault(false)
    }

    /** The notification service of [context]. */
    class Notifier(val context: Context) {
        fun notify(id: Int, notification: Notification) {
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }
}
