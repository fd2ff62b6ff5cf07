// Stand-in for a piece of the closed AMap location SDK (its network state), which no registry here serves.
package state;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.system.SystemServices;

/** The active network's type: 1 Wi-Fi, 2 mobile, 0 none or another. */
public final class NetworkState {
    public static final NetworkState instance = new NetworkState();

    public int getNetworkType() {
        ConnectivityManager manager = SystemServices.getConnectivityManager();
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return 0;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 1;
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 0;
    }
}
