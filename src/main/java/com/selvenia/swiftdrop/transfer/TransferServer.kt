package com.selvenia.swiftdrop.transfer

import com.selvenia.swiftdrop.security.TrustState

import java.net.InetAddress

/** Only an already trusted peer has its transfer accepted without asking the user. */
fun shouldAutoAcceptTransfer(peerTrustState: TrustState): Boolean =
    peerTrustState == TrustState.TRUSTED

/** Loopback peers get a longer socket timeout than remote ones. */
fun transferSocketTimeoutMs(peerAddress: InetAddress): Int =
    if (peerAddress.isLoopbackAddress) 110_000 else 30_000
