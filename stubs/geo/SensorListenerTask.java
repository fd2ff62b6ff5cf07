// Stand-in for a piece of the closed AMap location SDK (a fence updater fed with fixes), which no
// registry here serves.
package geo;

import com.amap.location.support.bean.location.AmapLocation;

/** Takes each GPS fix so that the fences around it can be brought up to date. */
public abstract class SensorListenerTask {
    public abstract void updateLocation(AmapLocation location);
}
