// Stand-in for a piece of the closed AMap location SDK (the dispatcher of delivered fixes), which no
// registry here serves.
package dispatch;

import app.location2.AbstractLocationListener;

import com.amap.location.support.bean.location.AmapLocation;

import snapshot.LocationSnapshot;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each delivered fix to every listener added; lastLocation is the newest one, lastSnapshot the
 * system's last known fix as last handed over (null when it had none).
 */
public final class LocationDispatcher {
    private static final LocationDispatcher INSTANCE = new LocationDispatcher();
    public final CopyOnWriteArrayList<AbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    public volatile AmapLocation lastLocation;
    public volatile LocationSnapshot lastSnapshot;

    public static LocationDispatcher getInstance() {
        return INSTANCE;
    }

    public void update(LocationSnapshot snapshot) {
        lastSnapshot = snapshot;
    }

    public void dispatch(AmapLocation location) {
        lastLocation = location;
        for (AbstractLocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }
}
