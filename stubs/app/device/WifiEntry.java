// Stand-in for a piece of the closed AMap location SDK (its recent-Wi-Fi record), which no registry here serves.
package app.device;

/** One observed access point: BSSID, signal level and the time it was seen. */
public final class WifiEntry {
    public String bssid;
    public int level;
    public long timestamp;
}
