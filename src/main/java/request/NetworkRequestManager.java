// Stand-in for a piece of the closed AMap location SDK (the network location request manager and its
// fix filter), which no registry here serves.
package request;

import app.gnss3.FixState;
import app.gnss3.LocationResultHandler;
import app.location.cached.CachedAmapLocation;
import app.location2.AbstractLocationListener;
import app.media.worker.LooperHolder;
import app.storage.NetworkLocationClient;
import indoor.IndoorDetector;
import tracking.IodTracker;

/**
 * Asks the network client for fixes through resultHandler, filters them with fixState and hands
 * each one that passes to listener. running tells whether requests are wanted; a client timeout
 * asks again at once.
 */
public final class NetworkRequestManager {
    /** The scene tracker this manager tunes. */
    public static final class Tracker {
        public Object target = new IodTracker();
    }

    /** Where the indoor state of the fixes goes. */
    public static final class IndoorSource {
        public Object indoorDetector = new IndoorDetector();
    }

    public FixState fixState;
    public int requestType;
    public volatile boolean requesting;
    public volatile boolean running;
    public boolean paused;
    public boolean firstRequest;
    public boolean fromCache;
    public boolean requested;
    public boolean useFilter;
    public boolean indoorFlag;
    public int lastFlag = -1;
    public LocationResultHandler resultHandler;
    public LooperHolder looperHolder;
    public StorageCleaner options;
    public NetworkLocationClient networkClient;
    public AbstractLocationListener listener;
    public final Tracker tracker = new Tracker();
    public final IndoorSource indoorSource = new IndoorSource();

    /** Hands a fix that passed the filter to the listener. */
    public void publish(CachedAmapLocation location) {
        AbstractLocationListener target = listener;
        if (target != null) {
            target.onLocationChanged(location);
        }
    }

    /** The client had no fix in time: asks the network client once more. */
    public synchronized void handleTimeout() {
        if (running && networkClient != null && resultHandler != null) {
            networkClient.sendRequest(resultHandler, false, looperHolder);
            requesting = true;
        }
    }

    public synchronized void stop() {
        running = false;
        if (requesting && networkClient != null) {
            networkClient.removeRequest(resultHandler);
        }
        requesting = false;
    }
}
