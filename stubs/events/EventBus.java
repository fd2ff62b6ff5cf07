// Stand-in for a piece of the closed AMap location SDK (its event bus), which no registry here
// serves.
package events;

import android.os.Handler;

import app.media.worker.LooperHolder;

/** Runs posted tasks on the looper given with them (at once without one) and counts them. */
public final class EventBus {
    public static final EventBus instance = new EventBus();
    private volatile int posted;

    public void post(Object task, LooperHolder looperHolder) {
        if (!(task instanceof Runnable)) {
            return;
        }
        posted++;
        if (looperHolder == null || looperHolder.looper == null) {
            ((Runnable) task).run();
        } else {
            new Handler(looperHolder.looper).post((Runnable) task);
        }
    }

    @Override
    public String toString() {
        return "EventBus{posted=" + posted + "}";
    }
}
