package app.diagnostics

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable

/**
 * Opens a TCP connection to the configured proxy endpoint within [timeoutMs] and closes it right
 * away. Returns `endpointReachable = true`; a failed connect throws, and the caller reports it.
 */
class ConnectivityProbe(
    private val host: String,
    private val port: Int,
    private val timeoutMs: Long,
) : Callable<Map<String, Any?>> {
    override fun call(): Map<String, Any?> {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
        }
        return mapOf("endpointReachable" to true)
    }
}
