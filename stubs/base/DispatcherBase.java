// Stand-in for a piece of the closed AMap location SDK (its per-listener event dispatcher), which no
// registry here serves.
package base;

import android.os.Handler;
import android.os.Looper;

import app.media.worker.LooperHolder;

/**
 * Hands the events of one listener to its looper: post runs dispatchEvent there, or at once when
 * the looper holder has no looper.
 */
public abstract class DispatcherBase {
    public final Object listener;
    public final LooperHolder looperHolder;
    private final Handler handler;

    public DispatcherBase(Object listener, LooperHolder looperHolder) {
        this.listener = listener;
        this.looperHolder = looperHolder;
        Looper looper = looperHolder != null ? looperHolder.looper : null;
        this.handler = looper != null ? new Handler(looper) : null;
    }

    public abstract void dispatchEvent(Object event, int arg1, int arg2, int arg3);

    public final void post(final Object event, final int arg1, final int arg2, final int arg3) {
        if (handler == null || Looper.myLooper() == handler.getLooper()) {
            dispatchEvent(event, arg1, arg2, arg3);
        } else {
            handler.post(() -> dispatchEvent(event, arg1, arg2, arg3));
        }
    }
}
