// Stand-in for a piece of the closed AMap location SDK (its worker threads), which no registry here serves.
package app.media.worker;

import android.os.HandlerThread;

import app.worker.LooperReadyCallback;

/** A named worker thread that tells its callback once its looper runs. */
public final class LooperThread extends HandlerThread {
    public final LooperReadyCallback callback;
    private volatile LooperHolder holder;

    public LooperThread(String name, int priority, LooperReadyCallback callback) {
        super(name, priority);
        this.callback = callback;
    }

    @Override
    protected void onLooperPrepared() {
        holder = new LooperHolder(getLooper());
        if (callback != null) {
            callback.onLooperReady(holder);
        }
    }

    /** The thread's looper, or null before it runs. */
    public LooperHolder getHandler() {
        return holder;
    }
}
