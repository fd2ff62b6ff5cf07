// Stand-in for a piece of the closed AMap location SDK (its cache of the newest GNSS status and
// measurements), which no registry here serves.
package app.satellite;

import android.os.SystemClock;

import app.measurement.MeasurementCache;

import java.util.List;

/** The newest satellite status list (null when older than 5 s or none) and the measurement cache. */
public final class SatelliteCache {
    public final MeasurementCache measurements = new MeasurementCache();
    private volatile List status;
    private volatile long statusTime;

    public void updateStatus(List satellites) {
        status = satellites;
        statusTime = SystemClock.elapsedRealtime();
    }

    public List getStatus() {
        return SystemClock.elapsedRealtime() - statusTime > 5000L ? null : status;
    }
}
