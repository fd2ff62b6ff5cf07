package app.phoneuse

import android.net.Network

/** The Wi-Fi network picked for phone use, and its BSSID when a valid unicast one was read. */
data class PhoneUseWifiSelection(val network: Network?, val bssid: String?)
