/*
 * Runs a byte-level trust handshake with the channel's peer. Each side sends 1 if it already
 * trusts the peer's fingerprint and 0 if not, and if either side sent 0, the verify callback must
 * confirm pairing. Both sides then send 1 to accept or 2 to reject, and a NEW peer is stored only
 * when both accept.
 */
package com.selvenia.swiftdrop.lan

import com.selvenia.swiftdrop.security.TrustState
import com.selvenia.swiftdrop.security.TrustedDevice
import com.selvenia.swiftdrop.security.TrustedDeviceStore
import com.selvenia.swiftdrop.transfer.ProtocolException
import com.selvenia.swiftdrop.transfer.VerificationRequest

internal suspend fun FastLanChannel.authenticate(
    store: TrustedDeviceStore,
    expectedId: String?,
    verify: suspend (VerificationRequest) -> Boolean,
    changed: (String) -> Unit,
    pairingAllowed: Boolean = true,
): TrustState {
    if (expectedId != null && expectedId != peerId) throw ProtocolException("Mottagarens identitet stämmer inte")
    val state = store.trustState(peerId, fingerprint)
    if (state == TrustState.IDENTITY_CHANGED) throw ProtocolException("Enhetens identitet har ändrats. Glöm enheten och para om den efter kontroll.")
    output.writeByte(if (state == TrustState.TRUSTED) 1 else 0)
    output.flush()
    val peerTrust = input.readUnsignedByte()
    if (peerTrust !in 0..1) throw ProtocolException("Ogiltig parningsstatus")
    // Example: this side is TRUSTED but the peer sends 0, so pairing is still required and both
    // sides confirm together.
    val pairingRequired = state != TrustState.TRUSTED || peerTrust == 0
    if (pairingRequired && !pairingAllowed) {
        // Sends the reject byte in the slot the peer reads as its answer, so the peer also fails.
        output.writeByte(2)
        output.flush()
        throw ProtocolException("Enheten är inte parad på båda sidor")
    }
    val accepted = if (pairingRequired) {
        verify(VerificationRequest(
            peerDiscoveryId = peerId,
            peerName = peerName,
            publicKeyFingerprint = fingerprint,
            verificationCode = verificationCode,
            identityChanged = false,
            pairing = true,
        ))
    } else true
    output.writeByte(if (accepted) 1 else 2)
    output.flush()
    // The peer's answer is read even after a local rejection, which keeps both sides in step.
    val peerAnswer = input.readUnsignedByte()
    if (!accepted || peerAnswer != 1) throw ProtocolException("Parningen avvisades eller avbröts")
    if (state == TrustState.NEW) {
        store.trust(TrustedDevice(peerId, peerName, fingerprint))
    }
    // This also fires when an already trusted device is confirmed again.
    if (pairingRequired) changed(peerId)
    return state
}
