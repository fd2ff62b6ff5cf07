package app.player;

import app.audio.AudioThread;

/**
 * The playback side of a player: the thread its playback messages go to, such as the audio focus
 * manager's player commands and volume changes.
 */
public final class PlayerCore {
    public final AudioThread audioThread;

    public PlayerCore(AudioThread audioThread) {
        this.audioThread = audioThread;
    }
}
