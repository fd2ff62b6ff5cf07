/*
 * Carries resolved IPv4 addresses together with whether the lookup timed out.
 */
package app.runtime

data class ResolveOutcome(val ipv4: List<java.net.InetAddress>, val timedOut: Boolean)
