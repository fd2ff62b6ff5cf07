// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry here serves.
package app.timer;

import app.engine.TaggedHolder;

/** Runs its task again after a delay (seconds) on its handler, unless stopped. */
public final class RetryTimer {
    public final TaggedHolder handler;
    public final Runnable task;
    public volatile boolean stopped;

    public RetryTimer(TaggedHolder handler, Runnable task) {
        this.handler = handler;
        this.task = task;
    }

    public void schedule(long delaySeconds) {
        if (stopped) {
            return;
        }
        handler.removeCallbacks(task);
        handler.postDelayed(task, delaySeconds * 1000L);
    }
}
