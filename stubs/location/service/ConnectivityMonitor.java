// Stand-in for a piece of the closed AMap location SDK (its connectivity watch), which no registry here serves.
package location.service;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.system.SystemServices;

/** The connection downloads may use: 2 Wi-Fi (unmetered), 1 mobile, 0 none. */
public final class ConnectivityMonitor {
    public static int currentType() {
        ConnectivityManager manager = SystemServices.getConnectivityManager();
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return 0;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 2;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 0;
    }
}
