package app.audio;

import java.util.Objects;
import java.util.function.BiConsumer;

/**
 * One value kept on two threads, such as a player's audio session id. The foreground thread
 * (thread) reads value; the background thread works on backgroundState. An update sets the
 * foreground copy at once through markDone and posts the same change to the background thread
 * through post; the background result comes back through runInForeground and lands only when no
 * later update is still pending (pendingCount), so a stale result never overwrites a newer value.
 * The listener hears of every change of the foreground copy, with the old and the new value.
 */
public final class AudioState {
    public final AudioThread thread;
    private final AudioThread background;
    private final BiConsumer<Object, Object> onChanged;
    // The foreground copy: read and written on thread only.
    public Object value;
    // The background copy: read and written on the background thread only.
    public Object backgroundState;
    // Updates posted to the background thread whose result has not come back yet.
    public int pendingCount;

    public AudioState(Object initial, AudioThread thread, AudioThread background, BiConsumer<Object, Object> onChanged) {
        this.value = initial;
        this.backgroundState = initial;
        this.thread = thread;
        this.background = background;
        this.onChanged = onChanged;
    }

    /**
     * Runs the task on the background thread.
     */
    public final void post(Runnable task) {
        this.background.post(task);
    }

    /**
     * Called on the background thread with its new state: on the foreground thread the update
     * counts as done, and the state is taken only if it was the last one pending.
     */
    public final void runInForeground(Object newState) {
        this.thread.post(() -> {
            this.pendingCount--;
            if (this.pendingCount == 0) {
                markDone(newState);
            }
        });
    }

    /**
     * Sets the foreground copy; the listener runs only when the value really changes.
     */
    public final void markDone(Object newState) {
        Object oldState = this.value;
        this.value = newState;
        if (!Objects.equals(oldState, newState)) {
            this.onChanged.accept(oldState, newState);
        }
    }
}
