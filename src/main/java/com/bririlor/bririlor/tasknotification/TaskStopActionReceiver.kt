package com.bririlor.bririlor.tasknotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.runtime.RuntimeSupport
import app.runtime.SwitchCallback

/**
 * The keep-alive notification's Stop action (com.bririlor.bririlor.TASK_TURN_STOP, data
 * bririlor://task-stop/<nonce>): SwitchCallback kind 28 looks the nonce's turn up, asks the turn
 * router to stop it and tells the Dart side "turnStopped". It runs on the main thread, where the
 * channel call must be made; the router's own work goes to its executors.
 */
class TaskStopActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != "com.bririlor.bririlor.TASK_TURN_STOP") return
    val nonce = intent.data?.lastPathSegment
    RuntimeSupport.runGuarded("task_stop_action", {}) {
      SwitchCallback(28, nonce, context.applicationContext ?: context).invoke()
    }
  }
}
