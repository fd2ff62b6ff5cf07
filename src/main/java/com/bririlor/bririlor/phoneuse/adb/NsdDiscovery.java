/*
 * Starts and stops network service discovery for a DNS-SD type, using the same listener object for
 * both calls.
 */
package com.bririlor.bririlor.phoneuse.adb;

import android.net.nsd.NsdManager;

public interface NsdDiscovery {
    void discoverServices(String serviceType, NsdManager.DiscoveryListener discoveryListener);

    void stopServiceDiscovery(NsdManager.DiscoveryListener discoveryListener);
}
