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
    /** The player's listener for audio changes; its controller is this player. */
    public final PlayerHandle playerHandle = new PlayerHandle(this);
    /** Whether the player plays once it is ready; a pause clears it. */
    public boolean playWhenReady = true;
    /** Why playWhenReady last changed, as Media3's PLAY_WHEN_READY_CHANGE_REASON_* (3: audio becoming noisy). */
    public int playWhenReadyChangeReason;

    public Player(Context context, AudioState audioState) {
        this.context = context;
        this.audioState = audioState;
    }

    /**
     * Sets whether the player plays when ready, and why: the noisy-audio receiver pauses it with
     * reason 3 when the audio output becomes noisy.
     */
    public final void updatePlayState(int reason, boolean playWhenReady) {
        this.playWhenReadyChangeReason = reason;
        this.playWhenReady = playWhenReady;
    }

    /**
     * Asks the background thread for a new audio session id; the foreground copy follows.
     */
    public final void generateAudioSessionId() {
        this.audioState.post(new TaskRunnable(this, 20));
    }
}
