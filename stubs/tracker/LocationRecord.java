// Stand-in for a piece of the closed AMap location SDK (a holder of the last network fix), which no
// registry here serves.
package tracker;

import com.amap.location.support.bean.location.AmapLocation;

/** The last fix a network request delivered and when (elapsed realtime). */
public class LocationRecord {
    public volatile AmapLocation lastLocation;
    public volatile long lastTime;
}
