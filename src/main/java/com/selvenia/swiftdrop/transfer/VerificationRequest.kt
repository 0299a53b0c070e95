/*
 * Carries one peer-verification prompt; each instance gets a random id by default, which keys its
 * pending decision.
 */
package com.selvenia.swiftdrop.transfer

import java.util.UUID

data class VerificationRequest(
    val id: String = UUID.randomUUID().toString(),
    val peerDiscoveryId: String,
    val peerName: String,
    val publicKeyFingerprint: String,
    val verificationCode: String,
    val identityChanged: Boolean,
    val pairing: Boolean = false
)
