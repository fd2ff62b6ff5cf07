/*
 * Listens for satellite status on behalf of an IodDiscern. At most once per iodWindow minus 200
 * ms, it derives a pair of indices from the satellite list and records them through insetIod. It
 * then advances iodTimestamp and checks model readiness for scenes 0 and 1, or unregisters the
 * model otherwise. On the first such pass while clockRegistered is set, it also removes the
 * owner's clock listener.
 */
package app.gnss3;

import android.os.SystemClock;

import app.location2.LocationService;
import app.location2.SatelliteListener;

import com.google.crypto.tink.shaded.protobuf.r0_2;


import java.util.List;

public final class SatelliteCallback implements SatelliteListener {
    public final IodDiscern owner;

    public SatelliteCallback(IodDiscern iodDiscern) {
        this.owner = iodDiscern;
    }

    @Override
    public final void onStarted() {
    }

    @Override
    public final void onFirstFix(int res) {
    }

    @Override
    public final void onStopped() {
    }

    @Override
    public final void onSatelliteChanged(int res, float timestamp, List elements) {
        if (elements != null) {
            r0_2.f.getClass();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            IodDiscern iodDiscern = this.owner;
            // Evaluate at most once per IOD window
            if (elapsedRealtime - iodDiscern.iodTimestamp >= ((long) (iodDiscern.iodWindow - 200))) {
                // Both start at -1, so insetIod gets -1, -1 if computeStatusFix writes nothing.
                int[] featureIndices = new int[]{-1, -1};
                r0_2.e.computeStatusFix(elements, elapsedRealtime, featureIndices);
                this.owner.insetIod(featureIndices[0], featureIndices[1], elapsedRealtime, false);
                iodDiscern = this.owner;
                // GnssClockCallback also passes iodTimestamp to isModelReady, so the two paths
                // share this time.
                iodDiscern.iodTimestamp = elapsedRealtime;
                if (iodDiscern.iodScene == 1 || iodDiscern.iodScene == 0) {
                    // Unlike the clock path, this passes the time just taken, which equals the new
                    // iodTimestamp.
                    iodDiscern.isModelReady(elapsedRealtime);
                } else {
                    iodDiscern.unregisterModel();
                }
                iodDiscern = this.owner;
                // The clock listener is removed on the first evaluation after clockRegistered is
                // set, then the flag is cleared so it is removed only once.
                if (iodDiscern.clockRegistered) {
                    LocationService registry = r0_2.d.getLocationService();
                    GnssClockCallback clockListener = iodDiscern.clockListener;
                    registry.removeGnssMeasurementUpdates(clockListener);
                    iodDiscern.clockRegistered = false;
                }
            }
        }
    }
}
