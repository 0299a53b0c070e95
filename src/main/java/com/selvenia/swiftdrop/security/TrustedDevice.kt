/*
 * A pairing record saved by TrustedDeviceStore under its hashed discoveryId.
 */
package com.selvenia.swiftdrop.security

data class TrustedDevice(
    val discoveryId: String,
    val name: String,
    val publicKeyFingerprint: String
)
