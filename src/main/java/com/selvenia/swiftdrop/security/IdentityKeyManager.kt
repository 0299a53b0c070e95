/*
 * Supplies one fixed identity, the private key and certificate chain of a keystore entry, to TLS
 * in both client and server roles. Every alias query returns the single alias only when no key
 * type is given or the requested type contains "EC", and otherwise null, so no key is offered. The
 * engine variants delegate to the socket variants. getCertificateChain and getPrivateKey return
 * data only for that alias.
 */
package com.selvenia.swiftdrop.security

import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

internal class IdentityKeyManager(private val entry: KeyStore.PrivateKeyEntry) : X509ExtendedKeyManager() {
    private val alias = "swiftdrop"
    /**
     * Converted once at construction; the cast throws ClassCastException if any certificate in the
     * entry is not X509.
     */
    private val chain = entry.certificateChain.map { it as X509Certificate }.toTypedArray()

    /**
     * The match is a substring test: "EC" matches, while "RSA" gives null.
     */
    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? =
        if (keyType == null || keyType.contains("EC")) arrayOf(alias) else null

    override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String? =
        if (keyType == null || keyType.any { it.contains("EC") }) alias else null

    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? =
        if (keyType == null || keyType.contains("EC")) arrayOf(alias) else null

    override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String? =
        if (keyType == null || keyType.contains("EC")) alias else null

    /**
     * Passes a null socket because chooseClientAlias never reads it.
     */
    override fun chooseEngineClientAlias(
        keyType: Array<String>?,
        issuers: Array<Principal>?,
        engine: SSLEngine?
    ): String? = chooseClientAlias(keyType, issuers, null)

    override fun chooseEngineServerAlias(
        keyType: String?,
        issuers: Array<Principal>?,
        engine: SSLEngine?
    ): String? = chooseServerAlias(keyType, issuers, null)

    /**
     * Any other alias, including null, gets null.
     */
    override fun getCertificateChain(alias: String?): Array<X509Certificate>? =
        if (alias == this.alias) chain else null

    override fun getPrivateKey(alias: String?): PrivateKey? =
        if (alias == this.alias) entry.privateKey else null
}
