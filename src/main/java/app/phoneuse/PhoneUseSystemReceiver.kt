package app.phoneuse

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Boot, unlock and screen-off broadcasts drive phone use's recovery; a blocked or unblocked
 * notification channel, group or app has the setup readings taken again (SwitchCallback kind 21).
 */
class PhoneUseSystemReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val repository = ForegroundHelperProvider.getHelper(context)
        if (intent.action in BLOCK_STATE_ACTIONS) {
            app.runtime.SwitchCallback(21, intent, repository.setupState).invoke()
        } else {
            repository.useController.onSystemBroadcast(intent.action)
        }
    }

    companion object {
        val BLOCK_STATE_ACTIONS = listOf(
            "android.app.action.APP_BLOCK_STATE_CHANGED",
            "android.app.action.NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED",
            "android.app.action.NOTIFICATION_CHANNEL_GROUP_BLOCK_STATE_CHANGED",
        )
    }
}
