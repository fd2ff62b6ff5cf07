// Stand-in for a piece of the closed AMap location SDK (its location tracking), which no registry here serves.
package tracking;

/** When the last known fix was made (wall-clock ms, -1 without one). */
public class LocationTracker {
    public volatile long lastLocationTime = -1L;
}
