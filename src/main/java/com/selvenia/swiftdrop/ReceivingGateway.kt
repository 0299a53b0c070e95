/*
 * Suspending operations to create and poll a rendezvous session, plus web registration. renew
 * returns its session unchanged by default, and newAppSession does nothing.
 */
package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transport.CreatedRendezvousSession

interface ReceivingGateway {
    suspend fun create(): CreatedRendezvousSession
    suspend fun renew(session: CreatedRendezvousSession) = session
    suspend fun state(session: CreatedRendezvousSession): ReceiverState
    fun web(access: String): WebRegistration
    fun newAppSession() = Unit
}
