package com.bririlor.bririlor.phoneuse.adb

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAKeyGenParameterSpec

/**
 * Installation ADB identity: an RSA private key and the X.509 certificate
 * holding its public key.
 */
class AdbIdentity(
    val privateKey: PrivateKey,
    val certificate: X509Certificate,
) {
    /**
     * Assumes the certificate holds an RSA key; any other key type throws ClassCastException here.
     */
    val publicKey: RSAPublicKey
        get() = certificate.publicKey as RSAPublicKey

    /** Public key in ADB's text form with a comment suffix. */
    val adbPublicKeyText: String
        get() = AdbPublicKey.encode(publicKey) + " keva@android"

    /**
     * Hex SHA-256 fingerprint of the DER-encoded public key, never the key itself.
     */
    val identityId: String
        get() = MessageDigest.getInstance("SHA-256").digest(publicKey.encoded)
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Redacted so that logging an identity never prints key or certificate material.
     */
    @Suppress("SpellCheckingInspection")
    override fun toString(): String = "AdbIdentity(redacted)"

    companion object {
        fun generate(nowMillis: Long = System.currentTimeMillis()): AdbIdentity {
            val generator = KeyPairGenerator.getInstance("RSA")
            // Must stay 2048 bits with exponent F4. readIdentity rejects any other modulus size or
            // exponent, so a change here makes stored keys unreadable.
            generator.initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
            val pair = generator.generateKeyPair()
            return AdbIdentity(pair.private, AdbCertificate.create(pair, nowMillis))
        }

        /** One byte as two lowercase hex digits, as [identityId] writes them. */
        @JvmStatic
        fun formatByte(value: Byte): String = "%02x".format(value.toInt() and 0xFF)
    }
}
