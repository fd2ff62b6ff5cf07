// Stand-in for a piece of the closed AMap location SDK (its worker threads), which no registry here serves.
package app.media.worker;

import android.os.Looper;

/** The looper a piece of the engine runs its work on. */
public final class LooperHolder {
    public final Looper looper;
    /** Set once the looper is asked to quit: nothing more is posted to it. */
    public volatile boolean quitting;

    public LooperHolder(Looper looper) {
        this.looper = looper;
    }
}
