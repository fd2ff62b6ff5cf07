/*
 * Holds the state of one GNSS-loss session: the satellite stats listener, the status reporter, a
 * handler, the start time and a run counter. It also provides the status code the reporter writes.
 * stop() cancels the reporter's pending post, removes the satellite listener and clears active.
 */
package app.gnss3;

import app.engine.TaggedHolder;

import app.location2.LocationService;

import app.sensor.LocationDimHolder;
import app.sensor.SceneHolder;

import logging.Logger;

import state.SystemStateProvider;

import pairing.PairingKeyFactory;


import com.google.crypto.tink.shaded.protobuf.r0_2;

public final class GpsLossMonitor {
    public SatelliteStats satelliteStats;
    public GnssStatusReporter reporter;
    public boolean active;
    public TaggedHolder handler;
    public long startTime;
    public int count;

    // Negative when monitoring is unavailable; otherwise 0, or the satellite count plus 10
    public static int getStatus() {
        r0_2.d.getLocationService().getClass();
        if (!SceneHolder.INSTANCE.isAvailable()) {
            return -1;
        }
        ((SystemStateProvider) r0_2.d.c()).getClass();
        if (!LocationDimHolder.INSTANCE.isDimVisible()) {
            return -2;
        }
        if (!r0_2.d.getLocationService().isRequesting()) {
            return -3;
        }
        // For example, 7 satellites give 17, so any value of 10 or more means a count was
        // available.
        if (PairingKeyFactory.getSatelliteCount() != -1) {
            return PairingKeyFactory.getSatelliteCount() + 10;
        }
        return 0;
    }

    public final void stop() {
        // Only an active monitor unregisters; a second call just clears active again.
        if (this.active) {
            this.handler.removeCallbacks(this.reporter);
            LocationService registry = r0_2.d.getLocationService();
            SatelliteStats satelliteStats = this.satelliteStats;
            registry.removeSatelliteListener(satelliteStats);
            Logger.debug("gnssloss", "gnss gpsloss stop: " + this.startTime);
        }
        this.active = false;
    }
}
