/*
 * Holds one network state as five values and turns it into a map for use as event fields.
 */
package app.diagnostics

/**
 * 네트워크 5-tuple `(transport, internet, validated, vpn, metered)`.
 */
data class NetworkTuple(
  val transport: String,
  val internet: Boolean,
  val validated: Boolean,
  val vpn: Boolean,
  val metered: Boolean,
) {
  /**
   * Keys repeat the property names and keep declaration order.
   */
  fun toMap(): Map<String, Any?> = mapOf(
    "transport" to transport,
    "internet" to internet,
    "validated" to validated,
    "vpn" to vpn,
    "metered" to metered,
  )
}
