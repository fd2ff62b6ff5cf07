// Stand-in for a piece of the closed AMap location SDK (its combined location client base), which no
// registry here serves.
package component;

import app.media.worker.LooperHolder;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * A client that combines several sources: it takes their fixes and sub-fixes, and a timeout when
 * none comes within timeoutMs.
 */
public abstract class LocationComponent {
    public final long timeoutMs;
    public final LooperHolder looperHolder;
    public volatile boolean stopped;

    public LocationComponent(long timeoutMs, LooperHolder looperHolder) {
        this.timeoutMs = timeoutMs;
        this.looperHolder = looperHolder;
    }

    public abstract void onLocation(AmapLocation location);

    public abstract void onSubLocation(AmapLocation location);

    public abstract void onTimeout();
}
