/*
 * Wraps one browse so that it starts at most once and stops at most once, and only after it has
 * started. Callers can therefore call start and stop repeatedly without duplicate NsdManager
 * calls.
 */
package com.bririlor.bririlor.phoneuse.adb

import android.net.nsd.NsdManager

/**
 * An active DNS-SD browse. [stop] must be called or discovery keeps running.
 */
class NsdManagerHandle(
    private val discovery: NsdDiscovery,
    private val listener: NsdManager.DiscoveryListener,
) : DiscoveryHandle {
    /**
     * A second start is ignored, even after stop, so a handle cannot be restarted.
     */
    private var started = false
    private var stopped = false

    override fun start(service: AdbService) {
        if (started) return
        started = true
        discovery.discoverServices(service.dnsType, listener)
    }

    override fun stop() {
        if (!started || stopped) return
        stopped = true
        discovery.stopServiceDiscovery(listener)
    }
}
