/*
 * Accepts a peer certificate in either role without any certificate authority, judging only the
 * certificate itself. It requires exactly one certificate that is currently within its validity
 * period, has an EC key whose group order is at least 256 bits, and verifies under its own key.
 * Every failure surfaces as CertificateException, which aborts the handshake.
 */
package com.selvenia.swiftdrop.security

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import javax.net.ssl.X509TrustManager

internal class PairingTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        validateIdentityCertificate(chain)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        validateIdentityCertificate(chain)
    }

    /**
     * Empty, so no issuer hint is sent to the peer.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    /** Kedjan måste bestå av exakt ett giltigt, självsignerat EC-certifikat. */
    private fun validateIdentityCertificate(chain: Array<out X509Certificate>?) {
        // singleOrNull rejects both empty chains and chains of two or more.
        val certificate = chain?.singleOrNull()
            ?: throw CertificateException("SwiftDrop kräver ett identitetscertifikat")
        certificate.checkValidity()
        val key = certificate.publicKey as? ECPublicKey
            ?: throw CertificateException("Endast EC-identiteter stöds")
        // For example, a P-256 order of 256 bits passes, while a P-224 order of 224 bits is
        // rejected.
        if (key.params.order.bitLength() < 256) {
            throw CertificateException("EC-nyckeln är för svag")
        }
        // Kontrollerar certifikatets självsignatur mot dess egen publika nyckel.
        try {
            certificate.verify(certificate.publicKey)
        } catch (exception: Exception) {
            throw CertificateException("Ogiltigt självsignerat certifikat", exception)
        }
    }
}
