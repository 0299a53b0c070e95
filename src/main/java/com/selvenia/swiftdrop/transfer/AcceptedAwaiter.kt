package com.selvenia.swiftdrop.transfer

import kotlinx.coroutines.CompletableDeferred

/** Mottagarsidans väntan på användarbeslut; beslutet måste finnas. */
internal suspend fun awaitAccepted(decision: CompletableDeferred<Boolean>?): Boolean {
    // A null decision throws IllegalArgumentException before any suspension happens.
    return requireNotNull(decision).await()
}
