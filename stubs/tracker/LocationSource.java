// Stand-in for a piece of the closed AMap location SDK (the location tracker's source), which no
// registry here serves.
package tracker;

/** Where the tracker's network fixes go: its holder. */
public final class LocationSource {
    public LocationHolder locator;
}
