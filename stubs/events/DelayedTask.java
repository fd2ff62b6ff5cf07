// Stand-in for a piece of the closed AMap location SDK (its delayed cache task), which no registry
// here serves.
package events;

import android.os.Handler;

import app.engine.TaggedHolder;
import app.media.worker.LooperHolder;

/**
 * A task run once after a delay on the executor of one looper; running says whether it is
 * scheduled. The task writes the engine's cached records (Flusher).
 */
public final class DelayedTask {
    public volatile boolean running;
    public final TaggedHolder executor;
    public final Runnable task;

    public DelayedTask(LooperHolder looperHolder) {
        this.executor = TaggedHolder.onLooper(looperHolder, new Handler(looperHolder.looper));
        this.task = () -> {
            synchronized (app.json.merge.JumpAlert.lock) {
                cache.Flusher.flush();
            }
            synchronized (DelayedTask.this) {
                running = false;
            }
        };
    }
}
