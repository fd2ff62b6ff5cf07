/*
 * Runs wireless pairing. pair opens a TLS channel and starts TLS with the identity. exchange then
 * derives a SPAKE2 secret, swaps messages, and sends the encrypted public key. Each failure
 * becomes an AdbException, but operation.check runs first, so a cancel or timeout reason replaces
 * the error it caused. Pairing codes and derived secrets are zero-filled in finally blocks,
 * whatever the outcome.
 */
package com.bririlor.bririlor.phoneuse.adb

import android.os.Build
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

internal class AdbPairingClient {
    fun pair(
        endpoint: AdbEndpoint,
        code: CharArray,
        identity: AdbIdentity,
        operation: AdbOperation
    ) {
        try {
            operation.check()
            // Below API level 31 pairing fails before any connection is made.
            if (Build.VERSION.SDK_INT < 31) throw AdbException(AdbError.UNSUPPORTED)
            AdbTlsChannel.open(endpoint, operation).use { channel ->
                channel.startTls(identity)
                exchange(channel, code, identity, operation)
            }
        } catch (error: AdbException) {
            // If the operation was cancelled, its own reason is thrown instead of this error.
            operation.check()
            throw error
        } catch (error: SocketTimeoutException) {
            operation.check()
            throw AdbException(AdbError.TIMEOUT)
        } catch (error: SSLException) {
            operation.check()
            throw AdbException(
                if (AdbTlsAlert.isCertificateRejection(error)) AdbError.AUTHENTICATION else AdbError.TLS
            )
        } catch (error: Exception) {
            operation.check()
            throw AdbException(AdbError.NETWORK)
        } finally {
            // The caller's code is wiped even when pairing fails before exchange runs.
            code.wipe()
        }
    }

    internal fun exchange(
        channel: AdbChannel,
        code: CharArray,
        identity: AdbIdentity,
        operation: AdbOperation,
        spakeFactory: () -> PairingSpake = { NativePairingSpake() }
    ) {
        // The code must be exactly six ASCII digits; anything else is AUTHENTICATION.
        if (code.size != 6 || code.any { it !in '0'..'9' }) {
            throw AdbException(AdbError.AUTHENTICATION)
        }
        val exported = channel.exporter()
        if (exported.size != 64) throw AdbException(AdbError.TLS)
        // The SPAKE2 password is the pairing code followed by the TLS exporter key.
        val secret = ByteArray(6 + exported.size)
        // Each digit becomes its ASCII byte, so '4' becomes 0x34.
        for (index in 0 until 6) secret[index] = code[index].code.toByte()
        exported.copyInto(secret, 6)
        exported.wipe()
        code.wipe()
        try {
            spakeFactory().use { spake ->
                operation.check()
                val position = spake.generate(secret)
                // Both the local and peer SPAKE2 messages are 32 bytes; the output must be 64.
                if (position.size != 32) throw AdbException(AdbError.PROTOCOL)
                PairingWire.write(channel, 0, position)
                val peer = PairingWire.read(channel, 0, 32)
                val output = spake.process(peer)
                try {
                    if (output.size != 64) throw AdbException(AdbError.PROTOCOL)
                    PairingCipher(output).use { cipher ->
                        val packet = ByteArray(8 * 1024)
                        val key = identity.adbPublicKeyText.toByteArray(Charsets.UTF_8)
                        // A key of 8191 bytes or more is rejected, so at least one zero byte
                        // follows the key text.
                        if (key.size >= packet.size - 1) throw AdbException(AdbError.LIMIT)
                        key.copyInto(packet, 1)
                        PairingWire.write(channel, 1, cipher.encrypt(packet))
                        val response = cipher.decrypt(PairingWire.read(channel, 1, 8_208))
                        try {
                            PairingWire.requireServerInfo(response)
                        } finally {
                            response.wipe()
                        }
                    }
                } finally {
                    output.wipe()
                }
                operation.check()
            }
        } catch (error: PairingCryptoException) {
            // Crypto failures in SPAKE2 or the cipher are reported as AUTHENTICATION.
            throw AdbException(AdbError.AUTHENTICATION)
        } finally {
            secret.wipe()
            code.wipe()
        }
    }
}

/** Overwrites a secret held in memory once it is no longer needed. */
internal fun ByteArray.wipe() = fill(0)

/**
 * Overwrites a char secret with NUL characters.
 */
internal fun CharArray.wipe() = fill('\u0000')
