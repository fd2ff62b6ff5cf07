// Stand-in for a piece of the closed AMap location SDK (the collector's scene state), which no
// registry here serves.
package app.gnss;

/** The location scene the collector runs for. */
public final class SyncState {
    public volatile byte state;
}
