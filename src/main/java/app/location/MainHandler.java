/*
 * Holds a Handler for the main looper, or one passed in; the no-argument constructor leaves it
 * null if creating the handler throws.
 */
package app.location;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler {

    public final Handler handler;

    public MainHandler() {
        Handler mainHandler = null;
        try {
            mainHandler = new Handler(Looper.getMainLooper());
        } catch (Throwable th) {
        }
        this.handler = mainHandler;
    }

    public MainHandler(Handler handler) {
        this.handler = handler;
    }
}
