/*
 * Function object that forwards each created rendezvous session to the runtime's
 * connectReceiverSession.
 */
package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transport.CreatedRendezvousSession

internal class ConnectReceiverSessionRef(
    private val runtime: TransferRuntime,
) : (CreatedRendezvousSession) -> Unit {
    override fun invoke(session: CreatedRendezvousSession) = runtime.connectReceiverSession(session)
}
