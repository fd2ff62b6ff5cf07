package app.phoneuse

import android.net.Network

data class PhoneUseNetworkState(
    val connected: Boolean,
    val network: Network?,
    val bssid: String?,
) {
    /**
     * False whenever disconnected, even if a BSSID is still held.
     */
    val hasBssid: Boolean
        get() = connected && bssid != null

    /** The network as the trust checks read it: the Network object is its key. */
    fun toNetworkIdentity(): PhoneUseNetworkReading = PhoneUseNetworkReading(
        connected,
        network,
        bssid,
    )

}
