// Stand-in for a piece of the closed AMap location SDK (the scene tracker's switch), which no
// registry here serves.
package tracking;

/** Whether the scene tracker follows scenes (set in navigation). */
public final class IodTracker {
    public volatile boolean scenesEnabled;
}
