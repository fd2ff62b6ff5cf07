package app.player;

/**
 * The player's listener for audio changes that the noisy-audio receiver reaches: it holds the
 * player whose play state it changes.
 */
public final class PlayerHandle {
    public final Player controller;

    public PlayerHandle(Player controller) {
        this.controller = controller;
    }
}
