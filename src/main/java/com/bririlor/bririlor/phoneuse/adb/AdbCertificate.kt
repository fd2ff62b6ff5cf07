package com.bririlor.bririlor.phoneuse.adb

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.util.Date

/**
 * The self-signed certificate that carries the installation's ADB key into TLS: subject and
 * issuer are the same name, signed SHA256withRSA with the key itself, valid for ten years from
 * its creation, as adb's own host certificates are.
 */
internal object AdbCertificate {
    private val NAME = X500Name("CN=Keva ADB")
    private const val LIFETIME_MILLIS = 10L * 365 * 24 * 60 * 60 * 1000

    fun create(pair: KeyPair, nowMillis: Long): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(
            NAME,
            BigInteger.ONE,
            Date(nowMillis),
            Date(nowMillis + LIFETIME_MILLIS),
            NAME,
            pair.public,
        )
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(pair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}
