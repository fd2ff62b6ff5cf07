/*
 * Keeps the latest satellite list with its wall-clock arrival time and summarises it on demand.
 * getStats returns all zeros when the list is null or more than 5 seconds old.
 */
package app.gnss3;

import app.location2.SatelliteListener;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import logging.Logger;

import app.gnssdata.GnssSatellite;

import java.util.List;

public final class SatelliteStats implements SatelliteListener {
    public long lastUpdateTime = 0;
    public List satellites;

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
        r0_2.f.getClass();
        this.lastUpdateTime = System.currentTimeMillis();
        // The list is kept by reference; getStats iterates whatever list the listener delivered
        // last.
        this.satellites = elements;
    }

    // [0] used-in-fix flag, [1] satellites seen, [2] with signal, [3] strong signal, [4] used in fix
    public final int[] getStats() {
        int[] stats = new int[5];
        List list = this.satellites;
        r0_2.f.getClass();
        if (System.currentTimeMillis() - this.lastUpdateTime < 5000 && list != null) {
            try {
                // -1 records that a recent list existed even though no satellite was used in the
                // fix, so an empty recent list gives -1,0,0,0,0.
                stats[0] = -1;
                for (Object item : list) {
                    GnssSatellite element = (GnssSatellite) item;
                    if (element != null) {
                        stats[1] = stats[1] + 1;
                        float cn0 = element.cn0;
                        // A cn0 above 0 counts as having signal and above 20 as strong; for
                        // example, cn0 25 increments both [2] and [3].
                        if (cn0 > 0.0f) {
                            stats[2] = stats[2] + 1;
                            if (cn0 > 20.0f) {
                                stats[3] = stats[3] + 1;
                            }
                        }
                        if (element.usedInFix) {
                            stats[0] = 1;
                            stats[4] = stats[4] + 1;
                        }
                    }
                }
            } catch (Exception e) {
                // A non-GnssSatellite element or any other failure logs the error and returns the
                // counts gathered so far.
                Logger.error("gnssloss", e);
            }
        }
        return stats;
    }
}
