/*
 * One route signaling message: a Type plus optional route, SDP, candidate and result fields, with
 * p2pVersion defaulting to 1.
 */
package com.selvenia.swiftdrop.transport

data class RouteMessage(
    val type: Type,
    val route: InternetRoute? = null,
    val sdp: String? = null,
    val candidate: RouteCandidate? = null,
    val p2pVersion: Int = 1,
    val result: P2pResult? = null
) {
    enum class Type {
        HELLO, OFFER, ANSWER, CANDIDATE, READY, FAILED,
        SELECT, ACK, NACK, ABORT, LOCK, LOCKED, GO
    }
}
