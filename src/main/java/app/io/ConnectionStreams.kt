package app.io

import android.net.LocalSocket
import java.io.BufferedInputStream

/**
 * A request's local socket with the buffered stream its request line was read from. lock guards
 * probes of the connection, which change the socket timeout while they read.
 */
class ConnectionStreams(val socket: LocalSocket, val input: BufferedInputStream) {
    val lock = Any()
}
