package app.phoneuse

import android.net.Network

internal data class PhoneUseNetworkState(
    val connected: Boolean,
    val network: Network?,
    val bssid: String?,
) {
    /**
     * False whenever disconnected, even if a BSSID is still held.
     */
    val hasBssid: Boolean
        get() = connected && bssid != null

    /**
     * Positional arguments, so their order must match JobStore's constructor.
     */
    fun toNetworkIdentity(): JobStore = JobStore(
        network,
        bssid,
        connected,
    )
}
