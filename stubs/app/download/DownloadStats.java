// Stand-in for a piece of the closed AMap location SDK (its offline download bookkeeping), which no registry here serves.
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.AppContextHolder;
import location.service.ConnectivityMonitor;

/** The offline downloads done so far (-1: not loaded yet), kept in the app's preferences. */
public final class DownloadStats {
    /** The preferences the counters are kept in. */
    public static final class Prefs {
        private final SharedPreferences preferences;
        private SharedPreferences.Editor editor;

        Prefs(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public int getInt(String key, int def) {
            return preferences.getInt(key, def);
        }

        public void putInt(int value, String key) {
            if (editor == null) {
                editor = preferences.edit();
            }
            editor.putInt(key, value);
        }

        public void apply() {
            if (editor != null) {
                editor.apply();
                editor = null;
            }
        }
    }

    public static volatile Prefs prefs;
    public static volatile int firstDownloaded = -1;
    public static volatile long lastDownloadDay = -1L;
    public static volatile int downloadedCount = -1;
    public static volatile int nonWifiDownloadedCount = -1;

    private DownloadStats() {
    }

    public static synchronized void ensureInit() {
        if (prefs == null) {
            prefs = new Prefs(AppContextHolder.applicationContext.getSharedPreferences("offline_download", Context.MODE_PRIVATE));
        }
    }

    /** Whether the current connection is among the allowed ones (bits: 1 mobile, 2 Wi-Fi). */
    public static boolean isAllowed(int allowedNetworks) {
        int type = ConnectivityMonitor.currentType();
        return type != 0 && (allowedNetworks & type) != 0;
    }
}
