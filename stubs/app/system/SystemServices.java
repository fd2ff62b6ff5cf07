// Stand-in for a piece of the closed AMap location SDK (its system service helper), which no registry here serves.
package app.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.TelephonyManager;

import app.context.AppContextHolder;
import wifidata.WifiInfoData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The system services the engine reads, from the application context the engine was started with. */
public final class SystemServices {
    public static volatile TelephonyManager telephonyManager;
    public static volatile PowerManager powerManager;
    public static volatile Method cachedIsMockMethod;
    private static volatile Executor executor;

    private SystemServices() {
    }

    private static Context context() {
        return AppContextHolder.applicationContext;
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    public static WifiManager getWifiManager() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Whether this process holds the permission. */
    public static boolean hasPermission(String permission) {
        return context().checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The executor the engine's measurement callbacks run on. */
    public static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /** The SIM operator ("MCC MNC" digits), or null when there is no telephony. */
    public static String getSimInfo() {
        TelephonyManager manager = telephonyManager;
        return manager == null ? null : manager.getSimOperator();
    }

    /** The connected access point, or null when there is none. */
    public static WifiInfoData toWifiInfoData(WifiInfo info) {
        if (info == null || info.getBSSID() == null) {
            return null;
        }
        return new WifiInfoData(info.getBSSID(), info.getSSID(), info.getRssi(), info.getFrequency());
    }

    /** One entry per scanned access point. */
    public static ArrayList<WifiInfoData> convertScanResults(List<ScanResult> results) {
        ArrayList<WifiInfoData> converted = new ArrayList<>();
        if (results != null) {
            for (ScanResult result : results) {
                converted.add(new WifiInfoData(result.BSSID, result.SSID, result.level, result.frequency));
            }
        }
        return converted;
    }
}
