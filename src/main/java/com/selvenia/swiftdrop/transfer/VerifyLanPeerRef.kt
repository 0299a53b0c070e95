/*
 * Verifies a LAN peer request by delegating directly to the server's verifyLanPeer.
 */
package com.selvenia.swiftdrop.transfer

internal suspend fun TransferServer.verifyLanPeerRef(request: VerificationRequest): Boolean {
    return verifyLanPeer(request)
}
