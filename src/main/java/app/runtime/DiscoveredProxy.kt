/*
 * An immutable value holding a proxy host and port, plus exclusions and source strings.
 */
package app.runtime

data class DiscoveredProxy(
    val host: String,
    val port: Int,
    val exclusions: String,
    val source: String,
)
