/*
 * The result of comparing a device's stored fingerprint with the one presented.
 */
package com.selvenia.swiftdrop.security

enum class TrustState {
    NEW,
    TRUSTED,
    IDENTITY_CHANGED
}
