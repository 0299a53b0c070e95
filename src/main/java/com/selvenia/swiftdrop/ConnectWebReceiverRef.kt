package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transport.CreatedRendezvousSession

/**
 * Function object passing legacy session, web session and access to connectWebReceiver, order
 * unchanged.
 */
internal class ConnectWebReceiverRef(
    private val runtime: TransferRuntime,
) : (
    CreatedRendezvousSession,
    CreatedRendezvousSession,
    String,
) -> Unit {
    override fun invoke(
        legacy: CreatedRendezvousSession,
        web: CreatedRendezvousSession,
        access: String,
    ) {
        runtime.connectWebReceiver(
            legacy,
            web,
            access,
        )
    }
}
