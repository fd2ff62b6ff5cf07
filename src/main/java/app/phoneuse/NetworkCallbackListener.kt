/*
 * Routes connectivity callbacks by kind. Kind 0 adds or removes the network in the controller's
 * environment set (knownNetworks and lastNetwork) and then refreshes. Kind 1 only refreshes. Any
 * other kind forwards an event label to LocalDnsServer. The owner must match the kind, or the cast
 * throws ClassCastException.
 */
package app.phoneuse

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.runtime.LocalDnsServer

class NetworkCallbackListener(private val owner: Any, private val kind: Int) : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    when (kind) {
      0 -> {
        val controller = owner as PhoneUseController
        val monitor = controller.environment
        // Locks the same object a ConnectionMonitor's @Synchronized getNetworkState locks, so
        // updates never overlap its iteration.
        synchronized(monitor) {
          monitor.knownNetworks.add(network)
        }
        controller.onRefresh.invoke()
      }
      1 -> (owner as PhoneUseController).onRefresh.invoke()
      else -> LocalDnsServer.onNetworkChanged(owner as LocalDnsServer, "available")
    }
  }

  override fun onLost(network: Network) {
    when (kind) {
      0 -> {
        val controller = owner as PhoneUseController
        val monitor = controller.environment
        synchronized(monitor) {
          monitor.knownNetworks.remove(network)
          // Dropping a lost network here stops it from being offered again as the previous
          // candidate.
          if (monitor.lastNetwork == network) monitor.lastNetwork = null
        }
        controller.onRefresh.invoke()
      }
      1 -> (owner as PhoneUseController).onRefresh.invoke()
      else -> LocalDnsServer.onNetworkChanged(owner as LocalDnsServer, "lost")
    }
  }

  /**
   * Capability changes leave the tracked set untouched; both controller kinds just refresh.
   */
  override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
    when (kind) {
      0, 1 -> (owner as PhoneUseController).onRefresh.invoke()
      else -> LocalDnsServer.onNetworkChanged(owner as LocalDnsServer, "capabilities")
    }
  }
}
