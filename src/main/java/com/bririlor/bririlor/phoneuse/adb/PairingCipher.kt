package com.bririlor.bririlor.phoneuse.adb

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The `AES-128-GCM` cipher keyed from the SPAKE2 shared secret.
 *
 * The key is derived with HKDF-SHA256 (RFC 5869): an extract with an all-zero salt, then one
 * expand block over the info string `"adb pairing_auth aes-128-gcm key"`, cut to 16 bytes.
 *
 * The nonce of a message is its position in its direction of the stream, written into the first
 * eight bytes of the 12-byte nonce in little-endian order. Encryption and decryption keep
 * separate counters, each starting at zero. Once a call has failed, or the cipher has been
 * closed, every later call throws.
 *
 * @param shared the SPAKE2 shared secret.
 */
internal class PairingCipher(shared: ByteArray) : Closeable {

    private val key: ByteArray
    /**
     * These are per-direction message counters. Each one becomes the nonce and advances only after
     * a successful call.
     */
    private var enc = 0L
    private var dec = 0L
    private var failed = false

    init {
        // HKDF-SHA256, spelled out as the extract and expand steps of RFC 5869.
        val mac = Mac.getInstance(HMAC)

        // Extract
        mac.init(SecretKeySpec(ByteArray(HashSize), HMAC))
        // The extract step: PRK = HMAC(zero salt, shared), which is 32 bytes.
        val prk = mac.doFinal(shared)

        key = try {
            // Expand: T(1) = HMAC(PRK, info || 0x01); the key is its first 16 bytes.
            mac.init(SecretKeySpec(prk, HMAC))
            val t1 = mac.doFinal("$Info".toByteArray(Charsets.UTF_8) + byteArrayOf(0x01))
            // t1 holds 32 bytes. Only the first 16 become the key, and t1 is then wiped.
            t1.copyOf(KeyBytes).also { t1.fill(0) }
        } finally {
            prk.fill(0)
        }
    }

    /** Encrypts outgoing traffic. */
    fun encrypt(plain: ByteArray): ByteArray =
        crypt(Cipher.ENCRYPT_MODE, enc, plain).also { enc++ }

    /** Decrypts incoming traffic. */
    fun decrypt(encrypted: ByteArray): ByteArray =
        crypt(Cipher.DECRYPT_MODE, dec, encrypted).also { dec++ }

    /** Wipes the key; every later call throws. */
    override fun close() {
        key.fill(0)
        failed = true
    }

    private fun crypt(mode: Int, counter: Long, input: ByteArray): ByteArray {
        // A counter goes negative only after wrapping past Long.MAX_VALUE, which would repeat
        // nonces, so it is refused.
        if (failed || counter < 0) {
            throw AdbException(AdbError.AUTHENTICATION)
        }
        // For example, counter 1 gives the nonce 01 followed by eleven zero bytes. The last four
        // bytes are always zero.
        val nonce = ByteBuffer.allocate(NonceSize)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putLong(counter)
            .array()
        return try {
            // With a 128-bit tag, encryption output is 16 bytes longer than its input, and a
            // decrypt input under 16 bytes fails.
            Cipher.getInstance(CIPHER).apply {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TagBits, nonce))
            }.doFinal(input)
        } catch (e: Exception) {
            // A failure is not recoverable: the cipher refuses every later call.
            failed = true
            throw AdbException(AdbError.AUTHENTICATION)
        }
    }

    private companion object {
        const val CIPHER = "AES/GCM/NoPadding"
        const val HMAC = "HmacSHA256"
        const val Info = "adb pairing_auth aes-128-gcm key"
        const val HashSize = 32
        const val KeyBytes = 16
        const val TagBits = 128
        const val NonceSize = 12
    }
}
