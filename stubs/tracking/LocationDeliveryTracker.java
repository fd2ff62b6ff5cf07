// Stand-in for a piece of the closed AMap location SDK (its delivery tracking), which no registry here serves.
package tracking;

import android.os.SystemClock;

/** Keeps the time the last GNSS fix was handed to the engine. */
public final class LocationDeliveryTracker {
    public static volatile long lastDeliveredAt;

    private LocationDeliveryTracker() {
    }

    public static void markDelivered() {
        lastDeliveredAt = SystemClock.elapsedRealtime();
    }
}
