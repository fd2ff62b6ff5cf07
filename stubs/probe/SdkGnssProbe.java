// Stand-in for a piece of the closed AMap location SDK (its approximate-location probes), which no registry here serves.
package probe;

import android.os.Build;

import app.system.SystemServices;

/**
 * Android 12's approximate location: approximate while coarse location is granted without fine;
 * the platform then blurs fixes to about accuracy metres.
 */
public final class SdkGnssProbe {
    public static volatile boolean approximate;
    public static volatile double accuracy = 2000d;

    private SdkGnssProbe() {
    }

    public static boolean isReady() {
        return Build.VERSION.SDK_INT >= 31;
    }

    /** Reads the granted permissions again. */
    public static void refresh() {
        approximate = SystemServices.hasPermission("android.permission.ACCESS_COARSE_LOCATION")
                && !SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }
}
