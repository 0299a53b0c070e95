/*
 * Snapshot of receiver state that ReceivingGateway.state returns for a session.
 */
package com.selvenia.swiftdrop

data class ReceiverState(
    val matched: Boolean,
    val selectedMode: String?,
    val webReady: Boolean,
    val coordinated: Boolean
)
