// Stand-in for a piece of the closed AMap location SDK (its approximate-location probes), which no registry here serves.
package probe;

import android.content.pm.PackageManager;
import android.os.Build;

import app.context.AppContextHolder;

/**
 * The vendor approximate-location permission of Huawei and Honor phones on Android 10: ready when
 * the phone defines it; approxPermission is whether the app holds it.
 */
public final class HuaweiGnssProbe {
    public static final String PERMISSION = "com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION";
    public static volatile boolean enabled = true;
    public static volatile boolean approxPermission;

    private HuaweiGnssProbe() {
    }

    /** Whether the phone defines the vendor permission. */
    static boolean permissionDefined() {
        try {
            AppContextHolder.applicationContext.getPackageManager().getPermissionInfo(PERMISSION, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    public static boolean isReady() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        return (maker.contains("HUAWEI") || maker.contains("HONOR")) && permissionDefined();
    }
}
