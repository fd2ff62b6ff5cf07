/*
 * Platform access for service discovery. open binds a listener to a DiscoveryHandle that starts
 * and stops browsing, and resolve takes a ResolveRequest.
 */
package com.bririlor.bririlor.phoneuse.adb;

import android.net.nsd.NsdServiceInfo;

public interface NsdPlatform {

    /**
     * These callbacks follow the discovery events; failures to start or stop report the service
     * type and an integer error code.
     */
    interface DiscoveryListener {
        void onDiscoveryStarted(String serviceType);

        void onDiscoveryStopped(String serviceType);

        void onServiceFound(String name, String type, NsdServiceInfo nsdServiceInfo);

        void onServiceLost(String name);

        void onStartDiscoveryFailed(String serviceType, int errorCode);

        void onStopDiscoveryFailed(String serviceType, int errorCode);
    }

    DiscoveryHandle open(DiscoveryListener discoveryListener);

    void resolve(ResolveRequest resolveRequest);
}
