// Stand-in for a piece of the closed AMap location SDK (its approximate-location probes), which no registry here serves.
package probe;

import android.os.Build;

import app.system.SystemServices;

/**
 * The vendor approximate location of Android 11 phones that define the vendor permission:
 * approximate while the app holds it (the fix then carries its blurred accuracy in "flAcc").
 */
public final class SdkGnssProbeR {
    public static volatile boolean approximate;

    private SdkGnssProbeR() {
    }

    public static boolean isReady() {
        return Build.VERSION.SDK_INT == 30 && HuaweiGnssProbe.permissionDefined();
    }

    /** Reads the granted permission again. */
    public static void refresh() {
        approximate = SystemServices.hasPermission(HuaweiGnssProbe.PERMISSION);
    }
}
