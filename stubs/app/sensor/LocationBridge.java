// Stand-in for a piece of the closed AMap location SDK (its offline download connection check), which no registry here serves.
package app.sensor;

import location.service.ConnectivityMonitor;

/** The connection type offline downloads go by: 2 Wi-Fi, 1 mobile, 0 none. */
public final class LocationBridge {
    public static final LocationBridge INSTANCE = new LocationBridge();

    public int getCellCount() {
        return ConnectivityMonitor.currentType();
    }
}
