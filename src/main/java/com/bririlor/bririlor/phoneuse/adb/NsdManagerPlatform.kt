/*
 * Bridges the platform-neutral discovery interface to NsdManager. open wraps the caller's listener
 * in an Adaptor and returns a handle that drives the browse. resolve takes the NsdServiceInfo that
 * was forwarded from onServiceFound and hands it back to the manager. The missing-info, failure,
 * throw and success paths each answer the request with either fail or resolve.
 */
package com.bririlor.bririlor.phoneuse.adb

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * The [NsdPlatform] backed by Android's [NsdManager]. A found service's `NsdServiceInfo` is
 * carried in [ResolveRequest.platformInfo] and handed back to the manager to resolve.
 */
internal class NsdManagerPlatform(private val manager: NsdManager) : NsdPlatform {

    /**
     * One NsdManagerDiscovery is shared by every handle this platform opens.
     */
    private val discovery = NsdManagerDiscovery(manager)

    override fun open(listener: NsdPlatform.DiscoveryListener): DiscoveryHandle =
        NsdManagerHandle(discovery, Adaptor(listener))

    override fun resolve(request: ResolveRequest) {
        // platformInfo is untyped, so anything other than an NsdServiceInfo fails at once with
        // no-service-info and never reaches the manager.
        val info = request.platformInfo as? NsdServiceInfo ?: run {
            request.fail("no-service-info")
            return
        }
        // A new listener is built for each call, so each callback answers only its own request.
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) =
                request.fail("resolve-failed")

            // Only the host and port of the resolved info reach the caller.
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) =
                request.resolve(ResolvedService(serviceInfo.host, serviceInfo.port))
        }
        try {
            @Suppress("DEPRECATION")
            manager.resolveService(info, listener)
        } catch (e: Exception) {
            // A throw that escaped here would leave the request unanswered.
            request.fail("resolve-threw")
        }
    }

    /**
     * Forwards [NsdManager.DiscoveryListener] calls to an [NsdPlatform.DiscoveryListener].
     */
    class Adaptor(private val listener: NsdPlatform.DiscoveryListener) : NsdManager.DiscoveryListener {
        /**
         * The NsdServiceInfo itself goes along as the opaque third argument, because resolve needs
         * it back.
         */
        override fun onServiceFound(serviceInfo: NsdServiceInfo) = listener.onServiceFound(
            serviceInfo.serviceName,
            serviceInfo.serviceType,
            serviceInfo,
        )

        override fun onDiscoveryStarted(serviceType: String) = listener.onDiscoveryStarted(serviceType)
        override fun onDiscoveryStopped(serviceType: String) = listener.onDiscoveryStopped(serviceType)
        /**
         * A lost service is reported by name only, so callers must match it against the
         * serviceName seen in onServiceFound.
         */
        override fun onServiceLost(serviceInfo: NsdServiceInfo) = listener.onServiceLost(serviceInfo.serviceName)
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
            listener.onStartDiscoveryFailed(serviceType, errorCode)

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) =
            listener.onStopDiscoveryFailed(serviceType, errorCode)
    }
}
