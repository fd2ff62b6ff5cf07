// Stand-in for a piece of the closed AMap location SDK (its build and device constants), which no registry here serves.
package app.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.context.AppContextHolder;

/**
 * The engine's identity (version, channel, app type) as its start sets it, the host app's ids
 * (adiu, tid, oaid) and the device's build values.
 */
public final class BuildConfig {
    public static volatile String versionName = "";
    public static volatile String packageName = "";
    public static volatile String channelTag = "";
    public static volatile String channelDic = "";
    public static volatile String buildType = "";
    public static volatile String adiu = "";
    public static volatile String tid = "";
    public static volatile String oaid = "";
    public static volatile String deviceId = "";
    public static volatile String adcode = "";
    public static volatile String clientVersion = "";
    public static volatile String lastValue;
    /** The app type the engine's start sets; refresh() makes it the current appType. */
    public static volatile int mode;
    public static volatile int appType;
    public static volatile int platform;
    public static volatile int sdkVersion;
    public static volatile int sdkInt;
    public static volatile int logLevel;
    public static volatile Object pluginHolder;

    private BuildConfig() {
    }

    /** Fills what the engine's start left empty from the app itself. */
    public static void init() {
        Context context = AppContextHolder.applicationContext;
        if (context == null) {
            return;
        }
        if (isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            clientVersion = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            clientVersion = "";
        }
    }

    /** Makes the app type the engine's start chose the current one. */
    public static void refresh() {
        appType = mode;
    }

    /** Whether the host is the map app (app type 6), which gets the scene features. */
    public static boolean isFeatureEnabled() {
        return appType == 6;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** True for a value that is absent: null, empty or the literal "null". */
    public static boolean isMissing(String value) {
        return isEmpty(value) || "null".equals(value);
    }

    public static int sdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAdiu() {
        return adiu;
    }

    public static void setAdiu(String value) {
        adiu = value == null ? "" : value;
    }

    public static String getTid() {
        return tid;
    }

    public static void setTid(String value) {
        tid = value == null ? "" : value;
    }

    public static String getOaid() {
        return oaid;
    }

    /** The device id the host app reported. */
    public static String getUtdid() {
        return deviceId;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getProductVersion() {
        return versionName;
    }

    public static String getProductName() {
        return packageName;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getAdcode() {
        return adcode;
    }

    public static String getClientId() {
        return tid;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static String getProductId() {
        return channelTag;
    }
}
