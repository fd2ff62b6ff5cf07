/*
 * A single satellite listener whose behaviour and target type are fixed by mode. Mode 0 serves a
 * SignalWrapper. Each time the count crosses the four-satellite threshold, it queues or removes
 * message 2 on the Wi-Fi scanner's handler, then refills the sink's satellite stats. Mode 1
 * forwards each update, with a copied list, to a GnssLocationProvider's pendingError listener. Any
 * other mode stores the list and two timestamps in a SatelliteState. The first-fix, start and stop
 * callbacks only read mode.
 */
package app.signal;

import app.collect.SignalCollector;
import app.engine.TaggedHolder;
import app.gnssdata.GnssSatellite;
import app.plugin.PluginHolder;
import gnss.location.GnssLocationProvider;
import app.location2.SatelliteListener;
import app.satstate.SatelliteState;
import app.stats.SatelliteStats;
import app.media.worker.WorkHandler;

import android.os.SystemClock;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SatelliteCallback implements SatelliteListener {

    public final int mode;

    /**
     * Cast according to mode: a SignalWrapper for 0, a GnssLocationProvider for 1, and a
     * SatelliteState otherwise.
     */
    public final Object target;

    public SatelliteCallback(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onSatelliteChanged(int totalSvCount, float avgCn0, List selectedSats) {
        switch (this.mode) {
            case 0: {
                SignalWrapper signalWrapper = (SignalWrapper) this.target;
                WifiScanner scanner = signalWrapper.wifiScanner;
                // fewer than four satellites: fall back to wifi scanning
                boolean z = totalSvCount < 4;
                // Acting only when the flag flips means repeated counts on the same side of four
                // never touch the handler; for counts 5, 6, 3, only the 3 does anything.
                if (signalWrapper.hasFewSatellites != z) {
                    signalWrapper.hasFewSatellites = z;
                    if (!z) {
                        TaggedHolder scanHelper = scanner.scanHelper;
                        ReentrantReadWriteLock rwLock = scanner.rwLock;
                        rwLock.readLock().lock();
                        try {
                            // The hasMessages check keeps at most one message 2 queued from this
                            // path.
                            if (!((WorkHandler) scanHelper.value).hasMessages(2)) {
                                scanHelper.sendMessage(2);
                            }
                        } finally {
                            rwLock.readLock().unlock();
                        }
                    } else {
                        ReentrantReadWriteLock rwLock2 = scanner.rwLock;
                        rwLock2.readLock().lock();
                        try {
                            // With fewer than four satellites, any queued message 2 is removed.
                            scanner.scanHelper.removeMessages(2);
                        } finally {
                            rwLock2.readLock().unlock();
                        }
                    }
                }
                PluginHolder pluginHolder = ((SignalWrapper) this.target).sink;
                if (pluginHolder != null) {
                    SatelliteStats stats = ((SignalCollector) pluginHolder.instance).satelliteStats;
                    if (stats != null) {
                        SystemClock.elapsedRealtime();
                        // Cleared first so the stats hold only this update's satellites.
                        stats.satellites.clear();
                        Iterator it = selectedSats.iterator();
                        while (it.hasNext()) {
                            GnssSatellite satellite = (GnssSatellite) it.next();
                            int svid = satellite.svid;
                            // Only svid values from 2 to 32 are kept.
                            if (svid > 1 && svid <= 32) {
                                stats.satellites.add(satellite);
                            }
                        }
                        // C/N0 is stored in hundredths, rounded: 35.27 becomes 3527.
                        stats.avgCn0 = (short) Math.round(avgCn0 * 100.0f);
                        // Capped so the count fits in a byte; 150 is stored as 127.
                        stats.svCount = totalSvCount <= 127 ? (byte) totalSvCount : (byte) 127;
                    }
                }
                return;
            }
            case 1: {
                SatelliteListener listener = ((GnssLocationProvider) this.target).pendingError;
                if (listener != null) {
                    // The copy keeps the listener's list separate from the caller's list.
                    listener.onSatelliteChanged(totalSvCount, avgCn0, new ArrayList<>(selectedSats));
                }
                return;
            }
            default: {
                SatelliteState satelliteData = (SatelliteState) this.target;
                // The list reference is stored as given, not copied, together with a monotonic
                // time and a wall-clock time of the update.
                satelliteData.satellites = selectedSats;
                satelliteData.elapsedMs = SystemClock.elapsedRealtime();
                ((SatelliteState) this.target).wallClockMs = System.currentTimeMillis();
                return;
            }
        }
    }

    @Override
    public final void onFirstFix(int ttffMillis) {
        int i = this.mode;
    }

    @Override
    public final void onStarted() {
        int i = this.mode;
    }

    @Override
    public final void onStopped() {
        int i = this.mode;
    }
}
