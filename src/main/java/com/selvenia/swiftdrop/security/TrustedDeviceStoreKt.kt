/*
 * Compares the stored and presented fingerprints as ASCII bytes; any difference, including length
 * or letter case, yields IDENTITY_CHANGED.
 */
@file:JvmName("TrustedDeviceStoreKt")

package com.selvenia.swiftdrop.security

import java.security.MessageDigest

fun compareTrustedIdentity(expectedFingerprint: String, actualFingerprint: String): TrustState {
    // Jämförelse i konstant tid.
    val matches = MessageDigest.isEqual(
        expectedFingerprint.toByteArray(Charsets.US_ASCII),
        actualFingerprint.toByteArray(Charsets.US_ASCII)
    )
    return if (matches) TrustState.TRUSTED else TrustState.IDENTITY_CHANGED
}
