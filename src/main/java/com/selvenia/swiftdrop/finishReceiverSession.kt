/*
 * Waits for the relay to stop and closes it if the wait returns false or throws; the runtime state
 * and the "relay" lease are released only if this relay is still the current one by identity.
 */
package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.transport.InternetConnection

internal suspend fun TransferRuntime.finishReceiverSession(
    relay: InternetConnection,
    session: CreatedRendezvousSession,
) {
    val stopped = runCatching { relay.awaitStopped() }.getOrDefault(false)
    if (!stopped) relay.close()
    if (receiverRelay !== relay) return
    receiverRelay = null
    receivingSessionModel.relayEnded(session)
    release("relay")
}
