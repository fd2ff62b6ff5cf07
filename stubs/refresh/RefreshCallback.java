// Stand-in for a piece of the closed AMap location SDK (its refresh callbacks), which no registry here serves.
package refresh;

/** Told when data should be refreshed, retried, or when nothing is pending. */
public interface RefreshCallback {
    void onRefresh();

    void onRetry();

    void onIdle();
}
