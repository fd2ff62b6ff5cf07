// Stand-in for a piece of the closed AMap location SDK (its cache refresh callbacks), which no registry here serves.
package app.events;

/** Told when cached data is reset, should be refreshed, or nothing is pending. */
public interface RefreshListener {
    void onReset();

    void onRefresh();

    void onIdle();
}
