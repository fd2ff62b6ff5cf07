// Stand-in for a piece of the closed AMap location SDK (its access point record), which no registry here serves.
package wifidata;

/** One access point: BSSID, SSID, signal level (dBm) and frequency (MHz). */
public final class WifiInfoData {
    public final String bssid;
    public final String ssid;
    public final int rssi;
    public final int frequency;

    public WifiInfoData(String bssid, String ssid, int rssi, int frequency) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.rssi = rssi;
        this.frequency = frequency;
    }
}
