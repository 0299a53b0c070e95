package com.selvenia.swiftdrop.transfer

internal fun TransferServer.Listener.onTrustChangedRef(discoveryId: String) {
    // The id reaches the listener's onTrustChanged unchanged and unchecked.
    onTrustChanged(discoveryId)
}
