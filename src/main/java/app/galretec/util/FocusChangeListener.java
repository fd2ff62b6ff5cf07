/*
 * Turns Android audio focus change codes into calls on one AudioFocusManager. Gain resumes full
 * volume. Permanent loss stops playback and gives focus up. Transient loss pauses. A duckable loss
 * either lowers volume or pauses, depending on the content type.
 */
package app.galretec.util;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.util.Log;
import android.media.AudioManager;

public final class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusManager manager;

    public FocusChangeListener(AudioFocusManager audioFocusManager) {
        this.manager = audioFocusManager;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        AudioFocusManager audioFocusManager = this.manager;
        audioFocusManager.getClass();
        // Codes 1, -1, -2 and -3 are the platform's gain, loss, transient loss and duckable
        // transient loss; any other code is only logged.
        if (i != -3 && i != -2) {
            if (i != -1) {
                if (i != 1) {
                    Log.w("AudioFocusManager", "Unknown focus change type: " + i);
                    return;
                } else {
                    audioFocusManager.setFocusState(2);
                    audioFocusManager.sendVolumeMessage(1);
                    return;
                }
            }
            audioFocusManager.sendVolumeMessage(-1);
            // abandonFocus does nothing while the mode is 1, so it has to run before
            // setFocusState(1).
            audioFocusManager.abandonFocus();
            audioFocusManager.setFocusState(1);
            return;
        }
        if (i == -2) {
            audioFocusManager.sendVolumeMessage(0);
            audioFocusManager.setFocusState(3);
        } else {
            AudioAttributes attributes = audioFocusManager.focusState;
            // Content type 1 is paused the same way as a transient loss; other content switches to
            // mode 4, which lowers volume to 0.2 without a message.
            if (attributes == null || attributes.contentType != 1) {
                audioFocusManager.setFocusState(4);
            } else {
                audioFocusManager.sendVolumeMessage(0);
                audioFocusManager.setFocusState(3);
            }
        }
    }
}
