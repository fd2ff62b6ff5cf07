// Stand-in for a piece of the closed AMap location SDK (its assisted GNSS locator), which no registry here serves.
package app.gnss;

import com.amap.location.support.bean.location.AmapLocation;

/** Hands each assisted fix to its listener and keeps the last one. */
public final class GnssLocator {
    public volatile Listener listener;
    public volatile AmapLocation lastLocation;

    public interface Listener {
        void onLocationChanged(AmapLocation location);
    }
}
