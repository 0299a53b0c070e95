/*
 * Starts a receiver only when no send is running and receiverMayStart allows it, then records the
 * session once its lease is acquired.
 */
package com.selvenia.swiftdrop

internal fun TransferRuntime.tryStartReceiver(
    isLan: Boolean,
    sessionId: String,
): Boolean {
    if (senderRunning || !receiverMayStart(leases, isLan, activityStarted)) return false
    val acquired = acquire("receive:$sessionId")
    if (acquired) receiverPresentationSession = sessionId
    return acquired
}
