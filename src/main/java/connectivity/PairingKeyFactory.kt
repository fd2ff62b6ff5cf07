package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import app.diagnostics.NetworkTuple
import java.net.InetAddress

/**
 * Network and proxy facts for the incident network snapshot. Only classes of values are reported,
 * never a host name or an address.
 */
object PairingKeyFactory {

    /** The active network as a [NetworkTuple]; with no active network the transport is "none". */
    fun networkTuple(cm: ConnectivityManager, capabilities: NetworkCapabilities?): NetworkTuple {
        if (capabilities == null) return NetworkTuple("none", false, false, false, cm.isActiveNetworkMetered)
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        return NetworkTuple(
            transport = transport,
            internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            metered = cm.isActiveNetworkMetered,
        )
    }

    /**
     * The system default proxy: whether one is set, its type ("http", "pac" or "none"), the class
     * of its host, its port, the size of its exclusion list and whether that list names localhost.
     */
    fun proxySettings(context: Context): Map<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val proxy = cm?.defaultProxy
        val host = proxy?.host?.trim().orEmpty()
        val pac = proxy != null && proxy.pacFileUrl != null && proxy.pacFileUrl != Uri.EMPTY
        val exclusions = proxy?.exclusionList.orEmpty()
        return mapOf(
            "configured" to (host.isNotEmpty() || pac),
            "type" to when {
                pac -> "pac"
                host.isNotEmpty() -> "http"
                else -> "none"
            },
            "hostClass" to hostClass(host),
            "port" to if (host.isNotEmpty()) proxy?.port else null,
            "exclusionCount" to exclusions.size,
            "hasLocalhost" to exclusions.any { it.trim().lowercase() in LOOPBACK_NAMES },
        )
    }

    private val LOOPBACK_NAMES = setOf("localhost", "127.0.0.1", "::1", "[::1]")

    /** "none", "loopback", "private" or "public" for an address literal, else "hostname". */
    private fun hostClass(host: String): String {
        if (host.isEmpty()) return "none"
        if (host.lowercase() in LOOPBACK_NAMES) return "loopback"
        val literal = host.removePrefix("[").removeSuffix("]")
        val isLiteral = literal.all { it.isDigit() || it == '.' } || literal.contains(':')
        if (!isLiteral) return "hostname"
        // A literal parses without a lookup.
        val address = runCatching { InetAddress.getByName(literal) }.getOrNull() ?: return "hostname"
        return when {
            address.isLoopbackAddress -> "loopback"
            address.isSiteLocalAddress || address.isLinkLocalAddress -> "private"
            else -> "public"
        }
    }
}
