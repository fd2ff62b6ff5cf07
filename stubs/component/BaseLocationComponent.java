// Stand-in for a piece of the closed AMap location SDK (its location source base), which no
// registry here serves.
package component;

import app.location2.AbstractLocationListener;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * A source of fixes that can be started and stopped; each fix goes to its listener. running tells
 * whether updates are requested, minTimeMs how often they are wanted.
 */
public abstract class BaseLocationComponent {
    public AbstractLocationListener listener;
    public volatile boolean running;
    public volatile boolean loaded;
    public volatile boolean stopped;
    public long minTimeMs = 1000L;

    public abstract void requestUpdates();

    public abstract void removeUpdates();

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return !stopped;
    }

    public synchronized void start() {
        if (!isRunning()) {
            running = true;
            requestUpdates();
        }
    }

    public synchronized void stop() {
        if (isRunning()) {
            running = false;
            removeUpdates();
        }
    }

    /** Loads the source and starts it. */
    public void load() {
        loaded = true;
        start();
    }

    public void onLocationChanged(AmapLocation location) {
        AbstractLocationListener target = listener;
        if (target != null) {
            target.onLocationChanged(location);
        }
    }
}
