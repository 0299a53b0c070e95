package com.selvenia.swiftdrop.transport

import java.io.Closeable

/** One attempt at a direct route between two peers. */
interface DirectAttempt : Closeable {
    /** Creates this peer's local offer. */
    fun createOffer(): String

    /** Imports the remote offer and returns this peer's answer. */
    fun receiveOffer(offer: String): String

    /** Applies the remote answer to the local offerer. */
    fun receiveAnswer(answer: String)

    /** Adds a route candidate received from the remote peer. */
    fun addCandidate(candidate: RouteCandidate)

    /** Takes the next locally gathered candidate, or null when none is pending. */
    fun pollCandidate(): RouteCandidate?

    /** True once the direct attempt has failed. */
    val hasFailed: Boolean

    /** True once the direct channel is open. */
    fun isOpen(): Boolean
}
