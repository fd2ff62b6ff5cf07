// Stand-in for a piece of the closed AMap location SDK (an age monitor of its cell or Wi-Fi data),
// which no registry here serves.
package receiver;

import android.os.SystemClock;

import app.engine.TaggedHolder;

/**
 * Tracks how old the engine's cell (kind 0) or Wi-Fi (kind 1) data is, on its handler: start marks
 * the monitor running from now; touch records fresh data; age is the time since (ms).
 */
public final class AgeMonitor {
    public final String name;
    public final TaggedHolder handle;
    public final int kind;
    public volatile boolean started;
    public volatile long lastUpdate;

    public AgeMonitor(String name, TaggedHolder handle, int kind) {
        this.name = name;
        this.handle = handle;
        this.kind = kind;
    }

    public void start() {
        started = true;
        touch();
    }

    public void touch() {
        lastUpdate = SystemClock.elapsedRealtime();
    }

    public long age() {
        return SystemClock.elapsedRealtime() - lastUpdate;
    }
}
