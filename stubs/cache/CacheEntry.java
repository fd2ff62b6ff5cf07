// Stand-in for a piece of the closed AMap location SDK (its estimator cache), which no registry here serves.
package cache;

/** One cached value pair and when it was stored (elapsed ms). */
public class CacheEntry {
    public String first;
    public String second;
    public long time;
}
