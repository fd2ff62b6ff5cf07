// Stand-in for a piece of the closed AMap location SDK (its log text of a fix), which no registry here serves.
package app.amap;

import com.amap.location.support.bean.location.AmapLocation;

public final class LocationFormat {
    private LocationFormat() {
    }

    /** The fix's coordinates, accuracy and time for a log line. */
    public static String describe(AmapLocation location) {
        return location.f + "," + location.g + " acc=" + location.i + " t=" + location.d;
    }
}
