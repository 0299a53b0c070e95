/*
 * Bundles a peer's hello, certificate, fingerprint, trust state and verification code, as built by
 * SecureSessionProtocol.peerSecurity.
 */
package com.selvenia.swiftdrop.transfer

import com.selvenia.swiftdrop.security.TrustState
import java.security.cert.X509Certificate

internal data class PeerSecurity(
    val hello: SecureHello,
    val certificate: X509Certificate,
    val fingerprint: String,
    val trustState: TrustState,
    val verificationCode: String,
)
