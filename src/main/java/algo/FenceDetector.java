// Stand-in for a piece of the closed AMap location SDK (the algorithm fence detector), which no
// registry here serves.
package algo;

import algoparam.ApsHolder;
import app.engine.TaggedHolder;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import config.FenceTarget;
import fence.FenceDownloader;
import media.settings.PeriodicTask;
import tracker.LocationRecord;

/**
 * Runs the fence algorithm while GPS fixes fall inside an algorithm fence, and asks for network
 * fixes (kept as its lastLocation) while the fence has no data. confirmed is set by the
 * algorithm's callback.
 */
public final class FenceDetector extends LocationRecord {
    public volatile boolean algoStarted;
    public volatile boolean networkRequested;
    public volatile boolean confirmed;
    public ApsHolder algoRequest;
    public String deviceName;
    public PeriodicTask networkRequest;
    public TaggedHolder handler;
    public AlgoEngine algoEngine;
    public FenceTarget fenceTarget;
    public FenceDownloader fenceDownloader;
    public long enterTimeMs;

    /** Stops the fence algorithm and the network request started for the fence. */
    public void stopAlgo() {
        if (algoStarted && algoEngine != null && algoEngine.initialized) {
            algoEngine.sendCommand(3, 0, null);
        }
        algoStarted = false;
        confirmed = false;
        if (networkRequested) {
            r0_2.i.removeRequest(networkRequest);
            networkRequested = false;
        }
    }
}
