/*
 * Cached IPv4 answers for one host, valid until expiresAt (elapsedRealtime milliseconds).
 */
package app.runtime

data class CacheEntry(val ipv4: List<ByteArray>, val expiresAt: Long)
