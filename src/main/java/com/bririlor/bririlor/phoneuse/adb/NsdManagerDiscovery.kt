/*
 * Adapts NsdDiscovery onto NsdManager, always browsing with DNS-SD and passing the caller's
 * listener through unchanged, so stopping a browse needs that same listener object.
 */
package com.bririlor.bririlor.phoneuse.adb

import android.net.nsd.NsdManager

/** The [NsdDiscovery] backed by Android's [NsdManager]. */
internal class NsdManagerDiscovery(private val manager: NsdManager) : NsdDiscovery {
    override fun discoverServices(serviceType: String, listener: NsdManager.DiscoveryListener) =
        manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)

    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) =
        manager.stopServiceDiscovery(listener)
}
