package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transport.CreatedRendezvousSession

/**
 * Function object passing web session, legacy session and access to connectWebReceiver, order
 * unchanged.
 */
internal class ConnectWebReceiverRef(
    private val receiver: TransferRuntime,
) : (
    CreatedRendezvousSession,
    CreatedRendezvousSession,
    String,
) -> Unit {
    override fun invoke(
        web: CreatedRendezvousSession,
        legacy: CreatedRendezvousSession,
        access: String,
    ) {
        receiver.connectWebReceiver(
            web,
            legacy,
            access,
        )
    }
}
