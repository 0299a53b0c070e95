package com.selvenia.swiftdrop.transfer

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the user's decision for the LAN peer has been recorded in [decision]. */
internal suspend fun awaitLanPeerDecision(decision: CompletableDeferred<Boolean>): Boolean =
    decision.await()
