package app.gnss3;

public final class NmeaHub {
    public static volatile NmeaHub instance;
    public static final Object lock = new Object();
    public boolean hasListener;
    public Object listener;
    public Object owner;
    public static boolean initialized;

    /**
     * Double-checked locking on the volatile instance. The singleton's listener is an
     * NmeaSentenceCache, whereas IodDiscerner builds its own hub with a LocationResultHandler.
     */
    public static NmeaHub getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    NmeaHub holder = new NmeaHub();
                    NmeaSentenceCache cache = new NmeaSentenceCache();
                    cache.lastRmc = "";
                    cache.lastGga = "";
                    holder.listener = cache;
                    instance = holder;
                }
            }
        }
        return instance;
    }

    // Converts an NMEA ddmm.mmmm value to signed decimal degrees.
    public static double nmeaToDegrees(String reference, double value) {
        // For example, 3015.5 gives 30 degrees plus 15.5 / 60 = 30.2583; "S" or "W" makes the
        // result negative.
        double degrees = (int) value / 100;
        double minutes = value - 100.0 * degrees;
        if ("S".equals(reference) || "W".equals(reference)) {
            return -(degrees + minutes / 60.0);
        }
        return degrees + minutes / 60.0;
    }
}
