package com.bririlor.bririlor.phoneuse.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.phoneuse3.ReceiverTask

/**
 * Receives the pairing code typed into the setup notification and the setup notification's action
 * buttons; the work runs in [ReceiverTask] kind 0.
 */
class PhoneUsePairingInputReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReceiverTask(this, context, intent).invoke()
    }

    companion object {
        /** Removes the code and the attempt extras, so no copy of the code stays with the intent. */
        fun clearPairingExtras(intent: Intent, results: Bundle?) {
            results?.remove("phone_use_pairing_code")
            intent.removeExtra("phone_use_attempt")
            intent.removeExtra("phone_use_generation")
            intent.removeExtra("android.remoteinput.resultsData")
        }
    }
}
