package app.audio;

import android.os.Handler;

/**
 * A thread that takes posted tasks through its handler.
 */
public final class AudioThread {
    public final Handler handler;

    public AudioThread(Handler handler) {
        this.handler = handler;
    }

    /**
     * Queues the task on this thread; false when its looper has already quit.
     */
    public final boolean post(Runnable task) {
        return this.handler.post(task);
    }

    /**
     * Sends the thread an empty message of the given kind; false when its looper has already quit.
     */
    public final boolean sendEvent(int what) {
        return this.handler.sendEmptyMessage(what);
    }
}
