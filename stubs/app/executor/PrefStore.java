// Stand-in for a piece of the closed AMap location SDK (its stored settings), which no registry here serves.
package app.executor;

import android.content.Context;
import android.content.SharedPreferences;

import app.context.AppContextHolder;

/** The engine's settings kept across runs, in the app's private preferences. */
public final class PrefStore {
    public static final String NAME = "amap_location_settings";

    private PrefStore() {
    }

    public static SharedPreferences settings() {
        return AppContextHolder.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(int value, String key) {
        settings().edit().putInt(key, value).apply();
    }

    /** Stores value under key and answers it. */
    public static String putString(String key, String value) {
        settings().edit().putString(key, value).apply();
        return value;
    }
}
