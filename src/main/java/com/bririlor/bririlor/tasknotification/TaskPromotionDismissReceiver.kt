package com.bririlor.bririlor.tasknotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.runtime.RuntimeSupport
import app.task.TaskStatusTracker

/**
 * The delete intent of the promoted keep-alive notification
 * (com.bririlor.bririlor.action.PROMOTION_DISMISSED, data bririlor://promotion-dismiss?...). When
 * the dismissed notification belonged to the turn still current, the keep-alive notification is
 * posted again, since the foreground service must keep showing it.
 */
class TaskPromotionDismissReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != "com.bririlor.bririlor.action.PROMOTION_DISMISSED") return
    val key = TaskStatusTracker.parsePromotionDismissUrl(intent.dataString) ?: return
    val current = synchronized(TaskStatusTracker.lock) { TaskStatusTracker.currentKey }
    if (key == current) RuntimeSupport.scheduleKeepAliveRefresh(context.applicationContext ?: context)
  }
}
