/*
 * Reports an ADB endpoint as key/value diagnostic fields: its port, IP family and whether its
 * address is loopback or one of this device's interface addresses, without the address itself.
 * localInterfaceAddresses supplies the set that fields and classify compare against.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface

object AdbEndpointDiagnostics {
    const val SOURCE_MDNS: String = "mdns"

    fun family(address: InetAddress?): AdbAddressFamily = when (address) {
        null -> AdbAddressFamily.NONE
        is Inet4Address -> AdbAddressFamily.V4
        is Inet6Address -> AdbAddressFamily.V6
        else -> AdbAddressFamily.NONE
    }

    fun classify(address: InetAddress?, localAddresses: Collection<InetAddress>): AdbAddressClass = when {
        address == null -> AdbAddressClass.NONE
        address.isLoopbackAddress -> AdbAddressClass.LOOPBACK
        localAddresses.any { it == address } -> AdbAddressClass.LOCAL_INTERFACE
        else -> AdbAddressClass.OTHER
    }

    fun fields(
        endpoint: AdbEndpoint?,
        source: String,
        elapsedMs: Long,
        localAddresses: Collection<InetAddress>,
    ) = listOf(
        "port" to (endpoint?.port ?: "none"),
        "family" to family(endpoint?.address).wire,
        "addressClass" to classify(endpoint?.address, localAddresses).wire,
        "source" to source,
        "elapsedMs" to elapsedMs,
    )

    /**
     * If enumerating interfaces throws, the list is empty and classify can then never return
     * LOCAL_INTERFACE.
     */
    fun localInterfaceAddresses(): List<InetAddress> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter(NetworkInterface::isUp)
            .flatMap { it.inetAddresses.toList() }
    }.getOrDefault(emptyList())
}
