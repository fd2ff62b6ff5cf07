package app.media;

import app.audio.AudioState;

/**
 * Brings a value set on an AudioState's background thread (such as a new audio session id) to its
 * foreground thread; the foreground copy takes it only when no other update is still pending.
 * The kind is fixed at construction by the poster (0 for a new audio session id).
 */
public final class AudioSessionUpdate implements Runnable {
    public final AudioState state;
    public final Object value;
    public final int kind;

    public AudioSessionUpdate(AudioState state, Object value, int kind) {
        this.state = state;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (this.state.pendingCount == 0) {
            this.state.markDone(this.value);
        }
    }
}
