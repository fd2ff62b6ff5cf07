/*
 * Pairs a network object with an optional BSSID as a value type.
 */
package app.phoneuse

data class PhoneUseWifiChoice(val network: Any?, val bssid: String?)
