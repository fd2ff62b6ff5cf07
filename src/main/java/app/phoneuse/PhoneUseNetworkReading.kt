package app.phoneuse

/**
 * connected ignores the BSSID; isConnected also requires a known one.
 */
data class PhoneUseNetworkReading(
    val connected: Boolean,
    val networkKey: Any?,
    val bssid: String?,
) {
    /** Connected with a known BSSID. */
    val isConnected: Boolean get() = connected && bssid != null
}
