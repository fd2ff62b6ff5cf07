// Stand-in for a piece of the closed AMap location SDK (its offline download settings), which no registry here serves.
package location.service;

/** Whether offline downloads run, on which connections (bits: 1 mobile, 2 Wi-Fi) and how many on mobile a day. */
public final class OfflineConfig {
    public boolean enabled = true;
    public boolean available = true;
    public int allowedNetworks = 2;
    public int nonWifiLimit;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available;
    }

    public int getAllowedNetworks() {
        return allowedNetworks;
    }

    public int getNonWifiLimit() {
        return nonWifiLimit;
    }
}
