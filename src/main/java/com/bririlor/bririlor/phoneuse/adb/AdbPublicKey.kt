/*
 * Encodes a 2048-bit RSA key with exponent 65537 into ADB's text key format. The format is 524
 * little-endian bytes: word count, negated modulus inverse mod 2^32, modulus, R² mod n, and
 * exponent. The result is Base64 text.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Base64

internal object AdbPublicKey {
    fun encode(key: RSAPublicKey): String {
        require(
            key.modulus.bitLength() == MODULUS_BITS &&
                key.publicExponent == RSAKeyGenParameterSpec.F4
        )
        val base = BigInteger.ONE.shiftLeft(32)
        // The value is 2^32 minus the inverse of n mod 2^32, that is, −n⁻¹ mod 2^32.
        val inverse = base
            .subtract(key.modulus.mod(base).modInverse(base))
            .toInt()
        // With R = 2^2048, 2^4096 mod n equals R² mod n.
        val power = BigInteger.ONE.shiftLeft(4 * 1_024).mod(key.modulus)
        // 4 + 4 + 256 + 256 + 4 = 524 bytes.
        return ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(MODULUS_WORDS)
            .putInt(inverse)
            .put(key.modulus.littleEndian())
            .put(power.littleEndian())
            .putInt(F4)
            .array()
            .let(Base64.getEncoder()::encodeToString)
    }

    private fun BigInteger.littleEndian(): ByteArray {
        // toByteArray is big-endian with a sign byte, so a 2048-bit modulus gives 257 bytes.
        // Reversing keeps big[256..1] and drops the leading zero; shorter values are zero-padded.
        val big = toByteArray()
        return ByteArray(MODULUS_BYTES) { index ->
            when (val sourceIndex = big.size - 1 - index) {
                in big.indices -> big[sourceIndex]
                else -> 0
            }
        }
    }

    private const val MODULUS_BITS = 2_048
    private const val MODULUS_WORDS = 64
    private const val MODULUS_BYTES = 256
    private const val F4 = 65_537
}
