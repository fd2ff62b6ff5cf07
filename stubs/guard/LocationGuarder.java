// Stand-in for a piece of the closed AMap location SDK (its location guarder), which no registry here serves.
package guard;

import android.os.Handler;

/** Rebuilds the guard status every 5 s while enabled, from the last guard type and the blocker. */
public class LocationGuarder {
    /** Whether something blocks GNSS (another app holding it). */
    public static class Blocker {
        public volatile boolean blocked;

        public boolean isBlocked() {
            return blocked;
        }
    }

    public volatile boolean enabled;
    public volatile long lastUpdateTime;
    public volatile int guardType;
    public final Blocker blocker = new Blocker();
    public volatile GuardStatus status;
    public Object callback;
    public Handler handler;
    public Runnable checkTask;
}
