// Stand-in for a piece of the closed AMap location SDK (its upload gateway), which no registry here serves.
package gateway;

import android.os.SystemClock;

import stats.EventCounter;

import java.util.HashMap;
import java.util.Map;

/** Counts the engine's jump events for the statistics upload, each code at most once per window. */
public final class UploadGateway {
    private final Map<Integer, Long> lastPosted = new HashMap<>();

    public synchronized boolean postJump(Object payload, int code, int windowMs) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastPosted.get(code);
        if (last != null && now - last < windowMs) {
            return false;
        }
        lastPosted.put(code, now);
        EventCounter.increment("jump_" + code);
        return true;
    }
}
