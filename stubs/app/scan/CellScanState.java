// Stand-in for a piece of the closed AMap location SDK (its cell scan state), which no registry here serves.
package app.scan;

import app.location.LocationResult;

/** The serving cell of the last scan and the offline fix found for it. */
public class CellScanState {
    public boolean enabled;
    public int signalLevel;
    public int cellId;
    public int areaCode;
    public int networkType;
    public String cellKey;
    public LocationResult cachedResult;
}
