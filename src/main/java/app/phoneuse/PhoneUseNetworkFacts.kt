/*
 * Captures an Android Network with its Wi-Fi, VPN and validation flags.
 */
package app.phoneuse

import android.net.Network

data class PhoneUseNetworkFacts(
    val network: Network,
    val wifi: Boolean,
    val vpn: Boolean,
    val validated: Boolean,
)
