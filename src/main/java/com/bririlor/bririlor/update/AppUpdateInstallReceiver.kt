package com.bririlor.bririlor.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.phoneuse3.ReceiverTask

/**
 * Receives the outcome of an update install session that app.bridge.AppUpdateInstaller committed;
 * ReceiverTask kind 1 does the work (the confirmation screen, the stored result, the push to Dart).
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        ReceiverTask(intent, this, context).invoke()
    }
}
