package com.selvenia.swiftdrop.transfer

/** Verifiering som alltid nekar. */
internal suspend fun rejectVerification(request: VerificationRequest): Boolean {
    // Every request is refused; the request itself is never read.
    return false
}
