/*
 * Wraps a local TCP socket that is first used in plain form, then upgraded in place to TLS 1.3 by
 * startTls, after which input, output and timeouts go to the TLS socket. The exporter then yields
 * 64 bytes of keying material from the established session. Both sockets are owned by the
 * operation, so cancelling it closes them.
 */
package com.bririlor.bririlor.phoneuse.adb

import android.net.ssl.SSLSockets
import compat.TlsKeyExporter
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

internal class AdbTlsChannel(
    private val socket: Socket,
    private val operation: AdbOperation,
) : AdbChannel {
    private var tls: SSLSocket? = null
    private val active: Socket get() = tls ?: socket

    @Throws(IOException::class)
    override fun getInput() = active.getInputStream()

    @Throws(IOException::class)
    override fun getOutput() = active.getOutputStream()
    override fun clearReadTimeout() { active.soTimeout = 0 }

    @Throws(AdbException::class, IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    override fun startTls(identity: AdbIdentity) {
        operation.check()
        // Only one upgrade per channel.
        if (tls != null) throw AdbException(AdbError.PROTOCOL)
        val context = SSLContext.getInstance("TLSv1.3")
        val keyManager = arrayOf<KeyManager>(IdentityKeyManager(identity))
        val trustManager: Array<TrustManager> = arrayOf(LocalAdbdTrust.INSTANCE)
        context.init(keyManager, trustManager, SecureRandom())
        // autoClose true makes closing the TLS socket close the underlying socket too; host and
        // port are those of the connected socket.
        tls = operation.own(
            context.socketFactory.createSocket(socket, socket.inetAddress.hostAddress, socket.port, true) as SSLSocket,
        )
        tls!!.useClientMode = true
        tls!!.enabledProtocols = arrayOf("TLSv1.3")
        // Bounds the handshake at 10 seconds.
        active.soTimeout = 10_000
        tls!!.startHandshake()
        // Rejects any session that negotiated something other than TLS 1.3.
        if (tls!!.session.protocol != "TLSv1.3") throw AdbException(AdbError.TLS)
        operation.check()
    }

    @Throws(AdbException::class, SSLException::class)
    override fun exporter(): ByteArray {
        val secureSocket = tls ?: throw AdbException(AdbError.TLS)
        // Only platform-supported TLS sockets are accepted; others fail with UNSUPPORTED.
        if (!SSLSockets.isSupportedSocket(secureSocket)) throw AdbException(AdbError.UNSUPPORTED)
        val keyingMaterial = TlsKeyExporter.exportKeyingMaterial(secureSocket) ?: throw AdbException(AdbError.TLS)
        // Any length other than 64 bytes is treated as a TLS failure.
        if (keyingMaterial.size != 64) throw AdbException(AdbError.TLS)
        return keyingMaterial
    }

    @Throws(IOException::class)
    override fun close() {
        // The plain socket is closed directly only when no TLS socket wraps it.
        tls?.close() ?: socket.close()
    }

    companion object {
        @Throws(AdbException::class, IOException::class)
        fun open(endpoint: AdbEndpoint, operation: AdbOperation): AdbTlsChannel =
            AdbTlsChannel(connectLocal(endpoint, operation), operation)
    }
}

/**
 * Opens a plain TCP socket to [endpoint], which must be an address of this device, owned by
 * [operation] so that a cancel or the deadline closes it. The connect is bounded like the
 * handshake, to 10 seconds.
 */
@Throws(AdbException::class, IOException::class)
internal fun connectLocal(endpoint: AdbEndpoint, operation: AdbOperation): Socket {
    endpoint.requireLocal()
    val socket = operation.own(Socket())
    // Disables Nagle's algorithm so small packets are sent without delay.
    socket.tcpNoDelay = true
    socket.connect(InetSocketAddress(endpoint.address, endpoint.port), 10_000)
    operation.check()
    return socket
}
