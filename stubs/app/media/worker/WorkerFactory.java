// Stand-in for a piece of the closed AMap location SDK (its worker threads), which no registry here serves.
package app.media.worker;

import android.os.Looper;

import app.engine.TaggedHolder;
import app.worker.LooperReadyCallback;
import device.DeviceEventListener;

/** Makes the engine's handlers and worker threads. */
public final class WorkerFactory {

    /** A handler on holder's looper whose messages go to listener (null: runnables only). */
    public TaggedHolder a(LooperHolder holder, DeviceEventListener listener) {
        return TaggedHolder.onLooper(holder, new WorkHandler(holder, listener));
    }

    /** A started-later worker thread that tells callback once its looper runs. */
    public LooperThread createThread(String name, int priority, LooperReadyCallback callback) {
        return new LooperThread(name, priority, callback);
    }

    /** The calling thread's looper, or null when it has none. */
    public LooperHolder currentHolder() {
        Looper looper = Looper.myLooper();
        return looper == null ? null : new LooperHolder(looper);
    }

    /** A plain thread for a long task, at the given priority (1..10). */
    public Thread newThread(String name, int priority, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
        return thread;
    }
}
