package app.runtime

import android.content.Context
import android.net.ConnectivityManager

/**
 * The phone's HTTP proxy as the runtime sees it: the system default proxy, or else a local proxy
 * app's port on 127.0.0.1 that answers CONNECT (HttpProxyProbe kind 2). A probed answer is kept
 * until [reset].
 */
class ProxyEnvironment(context: Context) {
    val context: Context = context.applicationContext ?: context
    private val lock = Any()
    private var probed = false
    private var probedProxy: DiscoveredProxy? = null

    /** The system proxy, else (unless [systemOnly]) the first local port that accepts CONNECT. */
    fun findNetworkProxy(systemOnly: Boolean): DiscoveredProxy? {
        systemProxy()?.let { return it }
        if (systemOnly) return null
        synchronized(lock) { if (probed) return probedProxy }
        val found = HttpProxyProbe(this, 2).invoke() as DiscoveredProxy?
        synchronized(lock) {
            probedProxy = found
            probed = true
        }
        return found
    }

    fun systemProxy(): DiscoveredProxy? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val info = runCatching { cm.defaultProxy }.getOrNull() ?: return null
        val host = info.host?.trim().orEmpty()
        if (host.isEmpty() || info.port !in 1..65535) return null
        return DiscoveredProxy(host, info.port, info.exclusionList.orEmpty().joinToString(","), "system")
    }

    /** Forgets the probed proxy, so the next lookup probes again. */
    fun reset() {
        synchronized(lock) {
            probed = false
            probedProxy = null
        }
    }

    /** The proxy the runtime would use, for the settings screen. */
    fun toMap(systemOnly: Boolean): Map<String, Any?> {
        val proxy = findNetworkProxy(systemOnly)
        return mapOf(
            "configured" to (proxy != null),
            "host" to proxy?.host,
            "port" to proxy?.port,
            "exclusions" to proxy?.exclusions,
            "source" to proxy?.source,
        )
    }

    /** Hands out the process's one [ProxyEnvironment]. */
    class Loader {
        @Volatile private var shared: ProxyEnvironment? = null

        fun load(context: Context): ProxyEnvironment =
            shared ?: synchronized(this) { shared ?: ProxyEnvironment(context).also { shared = it } }
    }

    companion object {
        /** Loopback ports where local proxy apps commonly serve HTTP, probed in this order. */
        val proxyPorts = listOf(7890, 10809, 8080)

        @JvmField val helper = Loader()

        /** HTTP(S)_PROXY and the DNS keys pointing the runtime's tools at the phone's proxy. */
        @JvmStatic fun buildProxyEnv(environment: ProxyEnvironment): Map<String, String> {
            val proxy = environment.findNetworkProxy(false)
            val url = proxy?.let { "http://" + RuntimeSupport.bracketIpv6Host(it.host) + ":" + it.port }
            return ProxyEnvBuilder.buildProxyEnv(url, emptyMap())
        }
    }
}
