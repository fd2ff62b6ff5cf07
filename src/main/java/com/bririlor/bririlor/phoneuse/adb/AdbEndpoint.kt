/*
 * Holds a wireless-ADB address and port, checking the port range when built; requireLocal accepts
 * only the loopback address or one bound to an up network interface, and never the wildcard
 * address.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

// A wireless-ADB endpoint; toString() never reveals the address.
class AdbEndpoint(val address: InetAddress, val port: Int) {
    init {
        require(port in 1..65535)
    }

    internal fun requireLocal() {
        if (!isLocal(address)) throw AdbException(AdbError.NETWORK)
    }

    override fun toString() = "AdbEndpoint(local)"

    companion object {
        fun isLocal(address: InetAddress): Boolean {
            if (address.isAnyLocalAddress) return false
            if (address.isLoopbackAddress) return true
            // If listing the interfaces throws, the address counts as not local, so requireLocal
            // fails with NETWORK.
            return runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .any { interfaceCard ->
                        interfaceCard.isUp && Collections.list(interfaceCard.inetAddresses)
                            .any { it == address }
                    }
            }.getOrDefault(false)
        }
    }
}
