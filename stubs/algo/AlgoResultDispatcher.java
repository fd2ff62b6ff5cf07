// Stand-in for a piece of the closed AMap location SDK (the algorithm results' dispatcher), which no
// registry here serves.
package algo;

import app.engine.TaggedHolder;

import com.amap.location.support.bean.location.AmapLocation;

/** Hands GPS fixes to the algorithms on its handler; lastLocation is the newest one handed on. */
public final class AlgoResultDispatcher {
    public TaggedHolder handler;
    public volatile AmapLocation lastLocation;

    public void onLocation(AmapLocation location) {
        lastLocation = location;
    }
}
