/*
 * Builds environment variables for a child process. Both DNS variables are always set. With no
 * proxy URL, the fallback map is copied in; otherwise the URL goes into every upper- and
 * lower-case proxy variable, with localhost exclusions.
 */
package app.runtime

object ProxyEnvBuilder {
    const val MAPS_DNS_VALUE = "127.0.0.1:5354,223.5.5.5:53,8.8.8.8:53,114.114.114.114:53"

    const val WEB_SEARCH_DNS_VALUE = "127.0.0.1:5354,223.5.5.5:53,8.8.8.8:53,114.114.114.114:53"

    fun buildProxyEnv(
        proxyUrl: String?,
        fallbackProxyEnv: Map<String, String>,
    ): LinkedHashMap<String, String> {
        val env = LinkedHashMap<String, String>()

        // 始终添加 DNS 环境变量(即使无代理)
        env["MAPS_DNS"] = MAPS_DNS_VALUE
        env["WEB_SEARCH_DNS"] = WEB_SEARCH_DNS_VALUE

        // Blank counts as absent; fallback entries are added afterwards, so they may override the
        // DNS values.
        if (proxyUrl.isNullOrBlank()) {
            env.putAll(fallbackProxyEnv)
            return env
        }

        proxyEnvKeys.forEach { key -> env[key] = proxyUrl }
        env["NO_PROXY"] = NO_PROXY_LOCALHOST
        env["no_proxy"] = NO_PROXY_LOCALHOST
        // 让 Node.js 使用上面的代理环境变量
        env["NODE_USE_ENV_PROXY"] = "1"

        return env
    }

    /**
     * True for every key buildProxyEnv writes in proxy mode, but false for the DNS keys.
     */
    fun isProxyEnvKey(key: String): Boolean = key in proxyEnvKeys || key == "NO_PROXY" || key == "no_proxy" || key == "NODE_USE_ENV_PROXY"

    private val proxyEnvKeys =
        listOf(
            "HTTP_PROXY",
            "HTTPS_PROXY",
            "ALL_PROXY",
            "http_proxy",
            "https_proxy",
            "all_proxy",
        )

    private const val NO_PROXY_LOCALHOST = "localhost,127.0.0.1,::1"
}
