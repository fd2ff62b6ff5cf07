// Stand-in for a piece of the closed AMap location SDK (its GNSS trace counters), which no registry
// here serves.
package trace;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Counts each traced (stage, reason) outcome of the GNSS pipeline. */
public final class LocationTrace {
    public static final ConcurrentHashMap<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    private LocationTrace() {
    }

    public static void record(int stage, int reason, boolean count) {
        if (count) {
            counts.computeIfAbsent(stage + "#" + reason, key -> new AtomicInteger()).incrementAndGet();
        }
    }
}
