/*
 * Pairs a verification request with a flag marking it as outgoing.
 */
package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transfer.VerificationRequest

data class PendingVerification(val request: VerificationRequest, val outgoing: Boolean)
