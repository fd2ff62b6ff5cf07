// Stand-in for a piece of the closed AMap location SDK (its subscriptions), which no registry here serves.
package app.subscription;

import android.os.Handler;
import android.os.Looper;

import app.media.worker.LooperHolder;

/** One subscriber of a source: events reach it on its looper (or at once without one). */
public abstract class Binding {
    public final Object owner;
    public final LooperHolder looper;

    protected Binding(Object owner, LooperHolder looper) {
        this.owner = owner;
        this.looper = looper;
    }

    /** What the subscriber does with one event. */
    protected abstract void onEvent(Object event);

    public final void deliver(final Object event) {
        Looper target = looper != null ? looper.looper : null;
        if (target == null || target == Looper.myLooper()) {
            onEvent(event);
        } else {
            new Handler(target).post(() -> onEvent(event));
        }
    }
}
