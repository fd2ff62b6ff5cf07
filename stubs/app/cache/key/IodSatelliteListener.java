// Stand-in for a piece of the closed AMap location SDK (its cache keys), which no registry here serves.
package app.cache.key;

/** The base of a cache key: its label (the key's prefix). */
public abstract class IodSatelliteListener {
    public final String label;

    protected IodSatelliteListener(String label) {
        this.label = label;
    }
}
