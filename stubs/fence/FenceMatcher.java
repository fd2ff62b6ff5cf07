// Stand-in for a piece of the closed AMap location SDK (a fence updater), which no registry here
// serves.
package fence;

import app.media.worker.LooperHolder;

import com.amap.location.support.bean.location.AmapLocation;

import geo.SensorListenerTask;

/**
 * Keeps the fences of one owner near the fixes it is given, from the fence list at url: it keeps
 * the newest fix as the place the next list download is for.
 */
public final class FenceMatcher extends SensorListenerTask {
    public final Object owner;
    public final String url;
    public final LooperHolder looper;
    public volatile AmapLocation lastLocation;

    public FenceMatcher(Object owner, String url, LooperHolder looper) {
        this.owner = owner;
        this.url = url;
        this.looper = looper;
    }

    @Override
    public void updateLocation(AmapLocation location) {
        if (location != null) {
            lastLocation = location;
        }
    }
}
