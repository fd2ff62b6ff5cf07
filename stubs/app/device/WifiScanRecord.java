// Stand-in for a piece of the closed AMap location SDK (its Wi-Fi scan result), which no registry here serves.
package app.device;

/** One access point of a Wi-Fi scan. */
public class WifiScanRecord {
    public String bssid;
    public int level;
    public long timestamp;
}
