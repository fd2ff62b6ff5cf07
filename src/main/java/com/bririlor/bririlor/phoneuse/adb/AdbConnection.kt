package com.bririlor.bririlor.phoneuse.adb

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

// An authenticated wireless-ADB client over TLS. Every public operation is
// bounded by the caller's AdbOperation; a failure after a stream's OPEN was
// sent closes the whole connection, so no partial output is ever returned.
class AdbConnection private constructor(
    private val channel: AdbChannel,
    private val operation: AdbOperation,
    private val maxOutgoing: Int,
    private val skipChecksum: Boolean,
    val peerFeatures: Set<String>,
) : Closeable {
    @Volatile private var closed = false
    private var streamed = false
    private var nextId = 1

    fun clearDeadline() = operation.clearDeadline()

    // Lets reads on the channel block without a timeout.
    internal fun clearReadTimeout() = channel.clearReadTimeout()

    /**
     * Not synchronized, so another thread can call it while shell or openService holds the monitor
     * and is blocked reading.
     */
    override fun close() {
        closed = true
        runCatching { channel.close() }
    }

    internal val isClosed get() = closed

    // Waits for the OKAY answering the OPEN of localId. Late packets for
    // streams this connection already opened are skipped; anything addressed
    // to another id, or malformed, is fatal.
    private fun awaitReady(localId: Int): Int {
        var packet = receive()
        while (packet.arg1 != localId) {
            if (!isStrayForClosedStream(packet, localId)) throw AdbException(AdbError.PROTOCOL)
            packet = receive()
        }
        // When awaitReady is used, a bare CLSE answering the OPEN is reported as AUTHENTICATION,
        // not PROTOCOL.
        if (packet.command == AdbWire.CLSE && packet.payload.isEmpty()) {
            throw AdbException(AdbError.AUTHENTICATION)
        }
        if (packet.command != AdbWire.OKAY || packet.arg0 <= 0 || packet.payload.isNotEmpty()) {
            throw AdbException(AdbError.PROTOCOL)
        }
        return packet.arg0
    }

    // Like awaitReady, but a refused service (a bare CLSE) yields null
    // instead of an error.
    private fun awaitReadyForService(localId: Int): Int? {
        var packet = receive()
        while (packet.arg1 != localId) {
            if (!isStrayForClosedStream(packet, localId)) throw AdbException(AdbError.PROTOCOL)
            packet = receive()
        }
        if (packet.command == AdbWire.CLSE && packet.payload.isEmpty()) return null
        if (packet.command != AdbWire.OKAY || packet.arg0 <= 0 || packet.payload.isNotEmpty()) {
            throw AdbException(AdbError.PROTOCOL)
        }
        return packet.arg0
    }

    /**
     * Only ids this connection already handed out (1 until nextId), other than localId, carrying a
     * stream command count as stray.
     */
    private fun isStrayForClosedStream(packet: AdbPacket, localId: Int) =
        packet.arg1 in 1 until nextId &&
            packet.arg1 != localId &&
            packet.command in AdbWire.STREAM_COMMANDS

    private fun receive(): AdbPacket {
        operation.check()
        return AdbWire.read(channel, skipChecksum)
    }

    private fun send(packet: AdbPacket) {
        operation.check()
        AdbWire.write(channel, packet, skipChecksum)
    }

    // Any failure mid-stream leaves the channel untrustworthy: close first,
    // then rethrow the original failure — a cleanup error must not replace it.
    private inline fun <T> closeAfterFailure(block: () -> T): T {
        return try {
            block()
        } catch (first: Exception) {
            closed = true
            runCatching { channel.close() }
            throw first
        }
    }

    private fun Exception.classify(): Nothing {
        // The operation is checked first, then the failure is mapped to an AdbError.
        operation.check()
        throw when (this) {
            is AdbException -> this
            is SocketTimeoutException -> AdbException(AdbError.TIMEOUT)
            is SSLException -> AdbException(
                if (AdbTlsAlert.isCertificateRejection(this)) AdbError.AUTHENTICATION
                else AdbError.TLS
            )
            else -> AdbException(AdbError.NETWORK)
        }
    }

    // Opens a long-lived service stream. Only one stream may be opened per
    // connection; afterwards the connection refuses further operations. The
    // returned stream's pump is already running.
    @Synchronized
    fun openService(service: String, detached: Boolean = false): AdbServiceStream {
        try {
            operation.check()
            if (closed) throw AdbException(AdbError.CANCELLED)
            if (streamed) throw AdbException(AdbError.LIMIT)
            // Allows 1 to 512 characters, all letters, digits or . _ : , - only.
            require(service.length in 1..512)
            require(service.none { it == '\u0000' } && service.all {
                it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' ||
                    it == '.' || it == '_' || it == ':' || it == ',' || it == '-'
            })
            // The NUL terminator is part of the destination, so the byte size is one more than the
            // service length.
            val destination = (service + "\u0000").toByteArray(Charsets.UTF_8)
            // Guarding Int.MAX_VALUE keeps nextId++ from wrapping to a negative id.
            if (destination.size > maxOutgoing || nextId == Int.MAX_VALUE) {
                throw AdbException(AdbError.LIMIT)
            }
            val localId = nextId++
            closeAfterFailure { send(AdbPacket(AdbWire.OPEN, localId, 0, destination)) }
            // A refused service returns null without throwing, so the connection stays open and
            // streamed stays false.
            val remoteId = closeAfterFailure { awaitReadyForService(localId) }
                ?: throw AdbException(AdbError.SERVICE_UNAVAILABLE)
            // Set only after the peer's OKAY; from here on shell and openService fail with LIMIT.
            streamed = true
            // From here on channel reads block without a timeout.
            channel.clearReadTimeout()
            val stream = AdbServiceStream(this, operation, localId, remoteId, maxOutgoing, detached)
            stream.startPump()
            return stream
        } catch (e: Exception) {
            e.classify()
        }
    }

    /**
     * A one-shot command: output is returned only after the peer's CLSE, and any failure closes
     * the connection, so a partial result is never returned.
     */
    @Synchronized
    fun shell(command: String, maxBytes: Int = 1_048_576): ByteArray {
        try {
            operation.check()
            if (closed) throw AdbException(AdbError.CANCELLED)
            if (streamed) throw AdbException(AdbError.LIMIT)
            // Caps output between 1 byte and 4 MiB; the default is 1 MiB.
            require(maxBytes in 1..4 * 1_048_576)
            require(command.isNotEmpty() && command.none { it == '\u0000' })
            // For example, "ls" becomes "shell:ls" plus a NUL, which is 9 bytes.
            val destination = ("shell:$command\u0000").toByteArray(Charsets.UTF_8)
            if (destination.size > maxOutgoing || nextId == Int.MAX_VALUE) {
                throw AdbException(AdbError.LIMIT)
            }
            val localId = nextId++
            return closeAfterFailure {
                send(AdbPacket(AdbWire.OPEN, localId, 0, destination))
                val remoteId = awaitReady(localId)
                val output = ByteArrayOutputStream()
                while (true) {
                    val packet = receive()
                    if (packet.arg1 != localId) {
                        // Only late packets for streams this connection
                        // already opened are skipped.
                        if (!isStrayForClosedStream(packet, localId)) {
                            throw AdbException(AdbError.PROTOCOL)
                        }
                        continue
                    }
                    // Every packet for this stream must come from the remote id the OKAY assigned.
                    if (packet.arg0 != remoteId) throw AdbException(AdbError.PROTOCOL)
                    when (packet.command) {
                        AdbWire.WRTE -> {
                            // Written as a subtraction so the sum cannot overflow. For example,
                            // with maxBytes 1,048,576 and 1,048,000 bytes held, a 1,000-byte
                            // payload exceeds the 576 left and fails with LIMIT.
                            if (packet.payload.size > maxBytes - output.size()) {
                                throw AdbException(AdbError.LIMIT)
                            }
                            output.write(packet.payload)
                            // Each WRTE is acknowledged with OKAY so the peer sends the next one.
                            send(AdbPacket(AdbWire.OKAY, localId, remoteId))
                        }
                        AdbWire.CLSE -> {
                            if (packet.payload.isNotEmpty()) throw AdbException(AdbError.PROTOCOL)
                            // Answers the peer's CLSE to finish the close before returning.
                            send(AdbPacket(AdbWire.CLSE, localId, remoteId))
                            break
                        }
                        else -> throw AdbException(AdbError.PROTOCOL)
                    }
                }
                output.toByteArray()
            }
        } catch (e: Exception) {
            e.classify()
        }
    }

    // Raw-packet access for AdbServiceStream.

    internal fun streamIsStray(packet: AdbPacket, localId: Int) =
        isStrayForClosedStream(packet, localId)

    internal fun streamReceive(): AdbPacket = receive()

    /**
     * Sends are serialised on the connection monitor with shell and openService; receives are not
     * synchronized.
     */
    @Synchronized
    internal fun streamSend(packet: AdbPacket) = send(packet)

    companion object {
        // Client CNXN: protocol version 0x01000001, 256 KiB maximum payload.
        internal fun handshake(
            channel: AdbChannel,
            identity: AdbIdentity,
            operation: AdbOperation,
        ): AdbConnection {
            try {
                operation.check()
            AdbWire.write(
                channel,
                AdbPacket(
                    AdbWire.CNXN,
                    0x01000001,
                    262144,
                    "host::\u0000".toByteArray(Charsets.US_ASCII),
                ),
                false,
            )
            val peer = AdbWire.read(channel, false)
            // Only an STLS with version 0x01000000, arg1 0 and no payload is accepted.
            if (peer.command != AdbWire.STLS || peer.arg0 != 0x01000000 ||
                peer.arg1 != 0 || peer.payload.isNotEmpty()
            ) {
                throw AdbException(AdbError.PROTOCOL)
            }
            // The peer asked for TLS: acknowledge, upgrade, then read its CNXN
            // over TLS.
            AdbWire.write(channel, AdbPacket(AdbWire.STLS, 0x01000000, 0), false)
            channel.startTls(identity)
            operation.check()
            // Read with checksums skipped because the peer's version is not known until this CNXN
            // arrives; the checksum is verified afterwards.
            val connection = AdbWire.read(channel, true)
            if (connection.command != AdbWire.CNXN ||
                connection.arg0 !in 0x01000000..0x01000001 ||
                connection.arg1 < 4096 || connection.payload.isEmpty()
            ) {
                throw AdbException(AdbError.PROTOCOL)
            }
            val text = String(connection.payload, Charsets.UTF_8)
            if (!text.startsWith("device::")) throw AdbException(AdbError.PROTOCOL)
            // Peers at version 0x01000001 or above skip checksums; older peers must match.
            val skipChecksum = connection.arg0 >= 0x01000001
            if (!skipChecksum && connection.checksum != AdbWire.checksum(connection.payload)) {
                throw AdbException(AdbError.PROTOCOL)
            }
            // maxOutgoing is the smaller of the peer's limit and 262144; for example, a peer
            // offering 1 MiB is limited to 256 KiB.
            return AdbConnection(
                channel,
                operation,
                minOf(connection.arg1, 262144),
                skipChecksum,
                parsePeerFeatures(connection.payload),
            )
            } catch (failure: Exception) {
                // Close the channel and rethrow the original failure; a
                // cleanup failure must not replace it.
                runCatching { channel.close() }
                throw failure
            }
        }

        // CNXN payload: "device::key=value;…;features=feature,feature,…".
        // Unknown/absent → empty set.
        private fun parsePeerFeatures(banner: ByteArray): Set<String> {
            // Trailing NULs are trimmed before the prefix is removed and the text is split.
            val text = String(banner, Charsets.US_ASCII).trim('\u0000').removePrefix("device::")
            return text.split(';')
                .firstOrNull { it.startsWith("features=") }
                ?.substringAfter('=')
                ?.split(',')
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.toSet()
                ?: emptySet()
        }

        fun connect(endpoint: AdbEndpoint, identity: AdbIdentity, operation: AdbOperation): AdbConnection {
          try {
            operation.check()
            // Requires Android 12 (API 31) or newer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                throw AdbException(AdbError.UNSUPPORTED)
            }
            return handshake(AdbTlsChannel.open(endpoint, operation), identity, operation)
          } catch (failure: AdbException) {
            // Checked first so cancellation or a deadline wins over the transport error.
            operation.check()
            throw failure
          } catch (timeout: SocketTimeoutException) {
            operation.check()
            throw AdbException(AdbError.TIMEOUT)
          } catch (tls: javax.net.ssl.SSLException) {
            operation.check()
            // A rejected client certificate is reported as AUTHENTICATION.
            throw AdbException(
                if (AdbTlsAlert.isCertificateRejection(tls)) AdbError.AUTHENTICATION
                else AdbError.TLS,
            )
          } catch (broken: Exception) {
            operation.check()
            throw AdbException(AdbError.NETWORK)
          }
        }
    }
}
