// Stand-in for a piece of the closed AMap location SDK (its retries), which no registry here serves.
package retry;

import android.os.Handler;
import android.os.SystemClock;

/** Counts the attempts of a task and runs it again on its handler, one retry at a time. */
public class RetryCounter {
    public int count;
    public long lastTime;
    public volatile boolean running;
    public Handler handler;
    public Runnable task;
    public long delayMs = 1000L;

    public void schedule() {
        if (running || handler == null || task == null) {
            return;
        }
        running = true;
        count++;
        lastTime = SystemClock.elapsedRealtime();
        handler.postDelayed(task, delayMs);
    }
}
