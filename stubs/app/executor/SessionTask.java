// Stand-in for a piece of the closed AMap location SDK (its offline peak-time helpers), which no registry here serves.
package app.executor;

import java.util.Calendar;

/** Peak windows of the day ({startMinute, endMinute} pairs) in which offline downloads wait. */
public final class SessionTask {
    private SessionTask() {
    }

    public static boolean inPeakWindow(long timeMs, int[][] windows) {
        if (windows == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (int[] window : windows) {
            if (window != null && window.length >= 2 && minute >= window[0] && minute < window[1]) {
                return true;
            }
        }
        return false;
    }

    /** The wait (ms) before retrying after a peak window: the configured random delay in seconds. */
    public static long peakWindowStart(int offsetSeconds) {
        return offsetSeconds * 1000L;
    }
}
