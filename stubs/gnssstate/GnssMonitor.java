// Stand-in for a piece of the closed AMap location SDK (its GNSS state monitor), which no registry here serves.
package gnssstate;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.concurrent.CopyOnWriteArraySet;

/** The GNSS state as last seen: state (0 good, 1 degraded) with its level, the last fix and whether mock fixes come. */
public final class GnssMonitor {
    @SuppressWarnings("rawtypes")
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    public static volatile int state = -1;
    public static volatile int level;
    public static volatile boolean mockEnabled;
    public static volatile AmapLocation lastLocation;

    private GnssMonitor() {
    }
}
