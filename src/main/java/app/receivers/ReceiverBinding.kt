package app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Handler
import app.dispatch.TaskRunnable

/**
 * Keeps a noisy-audio receiver registered while playback asks for it. Registering and
 * unregistering run on [handler]; [active] tells the receiver's posted task whether the player
 * still wants to be paused when audio becomes noisy.
 */
class ReceiverBinding(
    @JvmField val context: Context,
    @JvmField val handler: Handler,
) {
    @JvmField var receiver: BroadcastReceiver? = null

    @JvmField var active = false

    fun setEnabled(enabled: Boolean) {
        if (enabled == active) return
        val target = receiver ?: return
        if (enabled) {
            handler.post {
                context.registerReceiver(target, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            }
        } else {
            handler.post(TaskRunnable(this, 12))
        }
        active = enabled
    }
}
