// Stand-in for a piece of the closed AMap location SDK (the restrictor fences), which no registry
// here serves.
package algo;

import app.gnss3.LocationResultHandler;
import app.media.worker.LooperHolder;
import geo.SensorListenerTask;
import media.settings.PeriodicTask;
import tracker.LocationRecord;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The restrictor fences: GPS fixes inside one are dropped while a fresh network fix lies in the
 * matching network fence. Its network request keeps the last network fix as lastLocation and its
 * time (elapsed realtime) as lastTime.
 */
public final class RestrictorHub extends LocationRecord {
    private static RestrictorHub instance;

    public volatile boolean enabled;
    public volatile boolean fencesReady;
    public volatile boolean networkRequesting;
    public String url = "";
    public LooperHolder looper;
    public final PeriodicTask networkRequest = new LocationResultHandler(this);
    public SensorListenerTask fenceUpdater;
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final ArrayList<FenceEntry> fences = new ArrayList<>();
    public final ArrayList<FenceEntry> networkFences = new ArrayList<>();

    public static synchronized RestrictorHub getInstance() {
        if (instance == null) {
            instance = new RestrictorHub();
        }
        return instance;
    }
}
