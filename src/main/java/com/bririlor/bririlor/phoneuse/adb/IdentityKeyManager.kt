/*
 * Supplies one RSA client identity to a TLS handshake. A single alias maps to the certificate and
 * private key held by the wrapped AdbIdentity, and both server-side queries answer null, so this
 * side can only authenticate as a client.
 */
package com.bririlor.bririlor.phoneuse.adb

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509ExtendedKeyManager

internal class IdentityKeyManager(
    private val identity: AdbIdentity,
) : X509ExtendedKeyManager() {
    /**
     * The alias is offered only when RSA is among the requested key types; a null or non-matching
     * list yields null, so the handshake gets no alias.
     */
    override fun chooseClientAlias(
        keyType: Array<out String>?,
        issuers: Array<out Principal>?,
        socket: Socket?,
    ): String? = if (keyType?.any { it == KEY_TYPE } == true) ALIAS else null

    override fun chooseServerAlias(
        keyType: String?,
        issuers: Array<out Principal>?,
        socket: Socket?,
    ): String? = null

    /**
     * Any alias other than ALIAS gets null here and in getPrivateKey; the chain always holds
     * exactly one certificate.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
        if (alias == ALIAS) arrayOf(identity.certificate) else null

    override fun getClientAliases(
        keyType: String?,
        issuers: Array<out Principal>?,
    ): Array<String>? =
        if (keyType == KEY_TYPE) arrayOf(ALIAS) else null

    override fun getPrivateKey(alias: String?): PrivateKey? =
        if (alias == ALIAS) identity.privateKey else null

    override fun getServerAliases(
        keyType: String?,
        issuers: Array<out Principal>?,
    ): Array<String>? = null

    private companion object {
        const val ALIAS = "adb"
        const val KEY_TYPE = "RSA"
    }
}
