// Stand-in for a piece of the closed AMap location SDK (its report cache), which no registry here serves.
package cache;

/** One cached report: its fields joined as the line the cache file keeps. */
public class CacheRecord {
    public long time;
    public String payload;

    public String serialize() {
        return time + "," + (payload == null ? "" : payload);
    }
}
