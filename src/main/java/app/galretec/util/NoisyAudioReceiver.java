/*
 * Reacts to the platform's becoming-noisy broadcast, sent for example when headphones are
 * unplugged. It hands the work to the audio thread as a TaskRunnable of kind 13 carrying this
 * receiver, so it runs there rather than on the broadcast thread. Any other broadcast action is
 * ignored.
 */
package app.galretec.util;

import app.receivers.ReceiverBinding;
import app.audio.AudioThread;
import app.player.PlayerHandle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import app.dispatch.TaskRunnable;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final ReceiverBinding notifier;
    public final AudioThread manager;
    public final PlayerHandle settings;

    public NoisyAudioReceiver(ReceiverBinding binding, AudioThread thread, PlayerHandle lock) {
        this.notifier = binding;
        this.manager = thread;
        this.settings = lock;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Constant first in equals, so an intent with no action is simply ignored.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            TaskRunnable task = new TaskRunnable(this, 13);
            this.manager.post(task);
        }
    }
}
