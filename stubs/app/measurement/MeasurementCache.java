// Stand-in for a piece of the closed AMap location SDK (its cache of the newest raw measurements),
// which no registry here serves.
package app.measurement;

import android.os.SystemClock;

/** The newest measurement epoch: values[0] the measurement list, values[1] the clock; when (elapsed). */
public final class MeasurementCache {
    public volatile long updateTime;
    public volatile Object[] values;

    public void update(Object measurements, Object clock) {
        values = new Object[]{measurements, clock};
        updateTime = SystemClock.elapsedRealtime();
    }
}
