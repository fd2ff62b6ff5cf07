package app.audio;

/**
 * Constants of the player's audio side. TAG is the log tag of the player the audio session id
 * belongs to.
 */
public final class AppConstants {
    public static final String TAG = "ExoPlayerImpl";

    private AppConstants() {
    }
}
