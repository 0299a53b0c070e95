package com.selvenia.swiftdrop.transfer

import kotlinx.coroutines.CompletableDeferred

/** Väntar på att mottagaren accepterar lokalt. */
internal suspend fun awaitAcceptedLocally(decision: CompletableDeferred<Boolean>): Boolean {
    // Suspends until the decision completes; an exceptional completion is rethrown here.
    return decision.await()
}
