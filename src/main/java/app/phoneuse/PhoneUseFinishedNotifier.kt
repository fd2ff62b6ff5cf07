/*
 * Posts the notification that a phone-use task finished or failed, and returns whether it was
 * posted. It returns false when notifications may not be posted, and turns any exception while
 * building or posting into false. Tapping the notification or its single action opens the main
 * activity with the generation and, when it normalizes to non-null, the conversation id.
 */
package app.phoneuse

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import diagnostics.ConversationIds
import com.bririlor.bririlor.MainActivity
import com.bririlor.bririlor.R

internal class PhoneUseFinishedNotifier(
    val owner: PhoneReturnCoordinator,
    val generation: Long,
    val conversationId: String?,
    val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean {
        owner.notifications.run {
            val context = context
            if (!canPostNotifications()) return false
            // kind 0 selects the finished texts; any other value selects the failed texts.
            val title = if (kind == 0) R.string.phone_use_finished_title else R.string.phone_use_failed_title
            val text = if (kind == 0) R.string.phone_use_finished_text else R.string.phone_use_failed_text
            return runCatching {
                // The generation in the data URI makes each generation's intent compare as
                // distinct, so the fixed request code 1024 does not merge pending intents across
                // generations.
                val launch = Intent(context, MainActivity::class.java)
                    .setAction("com.bririlor.bririlor.PHONE_USE_TASK_FINISHED")
                    .setData(Uri.parse("bririlor://phone-use/finished/$generation"))
                    .putExtra("phone_use_generation", generation)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    )
                ConversationIds.normalize(conversationId)?.let { app ->
                    launch.putExtra("phone_use_conversation", app)
                }
                val pending = PendingIntent.getActivity(
                    context,
                    1024,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val notification = NotificationCompat.Builder(context, "phone_use_setup")
                    .setSmallIcon(context.applicationInfo.icon)
                    .setContentTitle(localizedContext().getString(title))
                    .setContentText(localizedContext().getString(text))
                    .setContentIntent(pending)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .addAction(0, localizedContext().getString(R.string.phone_use_return_to_app), pending)
                    .build()
                // A fixed notification id means a later post replaces the earlier one.
                manager.notify(1263882243, notification)
                true
            }.getOrDefault(false)
        }
    }
}
