// Stand-in for a piece of the closed AMap location SDK (the location tracker's holder), which no
// registry here serves.
package tracker;

import com.amap.location.support.bean.location.AmapLocation;

/** The tracker's newest network fix and its state. */
public final class LocationHolder {
    public volatile AmapLocation location;
    public TrackerState trackerState;
}
