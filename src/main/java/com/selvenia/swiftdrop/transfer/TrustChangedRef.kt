package com.selvenia.swiftdrop.transfer

internal fun TransferServer.Listener.onTrustChangedRef(value: String) {
    // The value reaches the listener's onTrustChanged unchanged and unchecked.
    onTrustChanged(value)
}
