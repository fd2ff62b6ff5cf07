// Stand-in for a piece of the closed AMap location SDK (its approximate-location probes), which no registry here serves.
package probe;

import android.os.Build;

/** The same vendor permission on Xiaomi phones: ready on a Xiaomi phone, supported when it defines it. */
public final class MiuiGnssProbe {
    public static volatile boolean enabled = true;
    public static volatile boolean approxPermission;

    private MiuiGnssProbe() {
    }

    public static boolean isReady() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    public static boolean isSupported() {
        return HuaweiGnssProbe.permissionDefined();
    }
}
