// Stand-in for a piece of the closed AMap location SDK (the GNSS provider's no-fix timers), which no
// registry here serves.
package gnss.location;

import algoparam.AlgoConfig;
import app.gnss3.GpsLossMonitor;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import ins.InsDetector;

/**
 * The two timers that each delivered fix pushes back. Kind 0 runs after gpsIntervalMs without a
 * fix and starts the GPS-loss monitor (status records every 60 s until the next fix resets it);
 * kind 1 runs after gpsMinDistanceMs without a fix and starts the INS drift algorithm, which the
 * next fix stops again.
 */
public final class SessionTask implements Runnable {
    public final GnssLocationProvider provider;
    public final int kind;

    public SessionTask(GnssLocationProvider provider, int kind) {
        this.provider = provider;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            GpsLossMonitor monitor = provider.cacheManager;
            if (!monitor.active) {
                monitor.active = true;
                monitor.startTime = System.currentTimeMillis();
                monitor.count = 0;
                r0_2.d.getLocationService().addSatelliteListener(monitor.satelliteStats, provider.context);
                monitor.handler.post(monitor.reporter);
            }
            return;
        }
        InsDetector detector = provider.insDetector;
        if (AlgoConfig.driftAlgoEnabled && !detector.algoRunning && detector.algoEngine != null
                && detector.algoEngine.initialized) {
            detector.algoEngine.sendCommand(2, 1, detector.algoRequest);
            detector.algoRunning = true;
        }
    }
}
