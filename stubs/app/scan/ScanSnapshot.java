// Stand-in for a piece of the closed AMap location SDK (its network location scans), which no registry here serves.
package app.scan;

import app.cell.CellInfo;
import wifidata.WifiInfoData;

import java.util.ArrayList;
import java.util.List;

/**
 * What one network location request has seen: the serving cell and when its level was last
 * updated, the connected access point and the scanned ones with the time of their scan.
 */
public final class ScanSnapshot {
    public CellInfo cell;
    public long lastSignalUpdate;
    public WifiInfoData connectedWifi;
    public List wifiList = new ArrayList();
    public long wifiTime;
}
