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

    /**
     * Stores value under key and answers the peak windows it names: "start-end" times of the day
     * (each "H" or "H:mm") separated by ',' or ';', as {startMinute, endMinute} pairs
     * (SessionTask.inPeakWindow); null when value names none.
     */
    public static int[][] putString(String key, String value) {
        settings().edit().putString(key, value).apply();
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] ranges = value.split("[,;]");
        int[][] windows = new int[ranges.length][];
        try {
            for (int i = 0; i < ranges.length; i++) {
                String[] ends = ranges[i].split("-");
                windows[i] = new int[] {minuteOfDay(ends[0]), minuteOfDay(ends[1])};
            }
        } catch (RuntimeException notWindows) {
            return null;
        }
        return windows;
    }

    private static int minuteOfDay(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }
}
