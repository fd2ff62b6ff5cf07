// Stand-in for a piece of the closed AMap location SDK (the location tracker's state), which no registry
// here serves.
package tracker;

import app.engine.TaggedHolder;

import com.amap.location.support.bean.location.AmapLocation;

/** The tracker's handler and the newest fix it was handed. */
public final class TrackerState {
    public TaggedHolder handler;
    public volatile AmapLocation location;

    public void onLocation(AmapLocation fix) {
        location = fix;
    }
}
