package app.player;

import android.content.Context;

import app.audio.AudioState;
import app.dispatch.TaskRunnable;

/**
 * The application side of a player: its context and the audio session id kept in audioState,
 * whose background thread makes a new id from the system's AudioManager.
 */
public final class Player {
    public final Context context;
    public final AudioState audioState;

    public Player(Context context, AudioState audioState) {
        this.context = context;
        this.audioState = audioState;
    }

    /**
     * Asks the background thread for a new audio session id; the foreground copy follows.
     */
    public final void generateAudioSessionId() {
        this.audioState.post(new TaskRunnable(this, 20));
    }
}
