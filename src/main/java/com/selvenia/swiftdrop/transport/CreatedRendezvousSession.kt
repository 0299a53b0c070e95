package com.selvenia.swiftdrop.transport

/**
 * equals and hashCode still compare the secret fields; only toString redacts them.
 */
data class CreatedRendezvousSession(
    val code: String,
    val sessionId: String,
    val ownerToken: String,
    val relayToken: String,
    val expiresInSeconds: Long
) {
    /** Keeps the code and the tokens out of logs and diagnostics. */
    override fun toString(): String = "CreatedRendezvousSession(code=redacted, credentials=redacted)"
}
