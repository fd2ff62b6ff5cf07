/*
 * Feeds GNSS clock and measurement updates into an IodDiscern owner. Once the owner's window minus
 * 200 ms has passed since its last clock update, and a current location exists, it computes a pair
 * of values and records them through insetIod. It then stamps the update time and either checks
 * model readiness or unregisters the model, depending on the scene.
 */
package app.gnss3;

import android.os.SystemClock;

import app.location2.GnssListener;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.List;

public final class GnssClockCallback implements GnssListener {
    public final IodDiscern owner;

    public GnssClockCallback(IodDiscern iodDiscern) {
        this.owner = iodDiscern;
    }

    @Override
    public final void onStatusChanged(int res) {
    }

    @Override
    public final void onClockChanged(List list, AmapGnssClock amapGnssClock) {
        if (list != null) {
            r0_2.f.getClass();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            IodDiscern iodDiscern = this.owner;
            // The 200 ms slack lets a slightly early callback count: with an iodWindow of 1000,
            // updates 800 ms apart are processed.
            if (elapsedRealtime - iodDiscern.lastUpdateTime >= ((long) (iodDiscern.iodWindow - 200)) && this.owner.currentLocation != null) {
                // Both slots start at -1, so if computeFix writes nothing, insetIod receives -1,
                // -1.
                int[] result = new int[]{-1, -1};
                r0_2.e.computeFix(list, amapGnssClock, elapsedRealtime, this.owner.currentLocation.f, this.owner.currentLocation.g, this.owner.currentLocation.h, result);
                this.owner.insetIod(result[0], result[1], elapsedRealtime, false);
                this.owner.lastUpdateTime = elapsedRealtime;
                iodDiscern = this.owner;
                if (iodDiscern.iodScene == 1 || iodDiscern.iodScene == 0) {
                    // Passes iodTimestamp, which the satellite path sets, rather than the clock
                    // time just taken.
                    iodDiscern.isModelReady(iodDiscern.iodTimestamp);
                } else {
                    iodDiscern.unregisterModel();
                }
            }
        }
    }
}
