// Stand-in for a piece of the closed AMap location SDK (its Wi-Fi scan state), which no registry here serves.
package app.scan;

import app.location.LocationResult;

/** The last Wi-Fi scan as the text the offline lookup takes, and the fix found for it. */
public class WifiScanState {
    /** A StringBuilder holding the scan list. */
    public Object scanText = new StringBuilder();
    public int accessPointCount;
    public int scanCount;
    public LocationResult cachedResult;
}
