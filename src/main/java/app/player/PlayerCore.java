package app.player;

import app.audio.AudioThread;
import app.events.EventBus;

/**
 * The playback side of a player: the thread its playback messages go to, such as the audio focus
 * manager's player commands and volume changes, the bus its events go out on, and its renderer
 * slots with the track each one plays.
 */
public final class PlayerCore {
    public final AudioThread audioThread;
    public final EventBus eventBus = new EventBus();
    public Slot[] slots = new Slot[0];

    public PlayerCore(AudioThread audioThread) {
        this.audioThread = audioThread;
    }

    /** A renderer slot and the track it plays. */
    public static final class Slot {
        public final Track track;

        public Slot(Track track) {
            this.track = track;
        }
    }

    /** A track by its index in the player's track list. */
    public static final class Track {
        public final int index;

        public Track(int index) {
            this.index = index;
        }
    }
}
