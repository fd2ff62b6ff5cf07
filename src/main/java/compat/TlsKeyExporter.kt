package compat

import android.net.ssl.SSLSockets
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/**
 * The TLS keying-material exporter (RFC 5705 / RFC 8446 7.5) that ADB pairing mixes into the
 * SPAKE2 password: 64 bytes under adbd's label "adb-label" with its NUL, and no context.
 */
object TlsKeyExporter {
    private const val LABEL = "adb-label\u0000"
    private const val LENGTH = 64

    /** The exported bytes, or null when the platform cannot export from [socket]. */
    @Throws(SSLException::class)
    fun exportKeyingMaterial(socket: SSLSocket): ByteArray? =
        SSLSockets.exportKeyingMaterial(socket, LABEL, null, LENGTH)
}
