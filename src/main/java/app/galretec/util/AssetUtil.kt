package app.galretec.util

import java.io.Closeable
import java.io.IOException

/**
 * A lambda-group slot ([kind]) that also carries the egress proxy's static helpers: quiet
 * closing and the upstream proxy's bypass rules.
 */
class AssetUtil(val kind: Int) {
    companion object {
        /** Closes [closeable] if it is non-null, ignoring an IOException from the close. */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable == null) return
            try {
                closeable.close()
            } catch (_: IOException) {
            }
        }

        /**
         * True when [host]:[port] is dialed directly rather than through the upstream proxy: when an
         * entry of [exclusions] (separated by ',' or '|') names the host. An entry matches the host
         * itself; "*.example.com" and ".example.com" match example.com and its subdomains; any
         * other '*' matches any run of characters; an entry "host:port" matches only that port.
         */
        @JvmStatic
        fun isBypassed(port: Int, host: String, exclusions: String): Boolean {
            val target = host.trim().trimEnd('.').lowercase()
            for (raw in exclusions.split(',', '|')) {
                var entry = raw.trim().lowercase()
                if (entry.isEmpty()) continue
                // A port suffix applies to names and bracketed IPv6 literals; a bare IPv6 literal
                // has several colons and no port.
                val colon = entry.lastIndexOf(':')
                if (colon > 0 && (entry.indexOf(':') == colon || entry.startsWith("["))) {
                    val entryPort = entry.substring(colon + 1).toIntOrNull()
                    if (entryPort != null) {
                        if (entryPort != port) continue
                        entry = entry.substring(0, colon)
                    }
                }
                entry = entry.removePrefix("[").removeSuffix("]")
                val matches = when {
                    entry == "*" -> true
                    entry.startsWith("*.") -> {
                        val domain = entry.substring(2)
                        target == domain || target.endsWith(".$domain")
                    }
                    entry.startsWith(".") -> target == entry.substring(1) || target.endsWith(entry)
                    entry.contains('*') -> Regex(
                        entry.split('*').joinToString(".*") { Regex.escape(it) },
                    ).matches(target)
                    else -> target == entry
                }
                if (matches) return true
            }
            return false
        }
    }
}
