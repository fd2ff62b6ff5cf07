// Stand-in for a piece of the closed AMap location SDK (its cloud configuration listener), which no
// registry here serves.
package config;

import android.os.SystemClock;

/**
 * Registered with the cloud configuration on behalf of a target that reads its settings from the
 * store; it keeps the time of the last update it was told of (0 before any).
 */
public class ConfigListener {
    public final Object target;
    public volatile long loadedAt;

    public ConfigListener(Object target) {
        this.target = target;
    }

    public void loadConfig() {
        loadedAt = SystemClock.elapsedRealtime();
    }

    /** The cloud configuration was reset; a listener with offline settings puts them back. */
    public void resetOfflineConfig() {
        loadedAt = 0L;
    }
}
