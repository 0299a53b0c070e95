/*
 * Holds a relay session id, side and token, checks the format of each at construction, and builds
 * the JSON used to authenticate.
 */
package com.selvenia.swiftdrop.transport

import org.json.JSONObject

class RelayCredentials(val sessionId: String, val side: Side, val token: String) {
    enum class Side { A, B }

    init {
        // Both values must be 16 to 128 letters, digits, underscores or hyphens; otherwise an
        // IllegalArgumentException is thrown, e.g. for a 15-character id.
        require(CREDENTIAL_PATTERN.matches(sessionId)) { "Invalid relay session ID" }
        require(CREDENTIAL_PATTERN.matches(token)) { "Invalid relay token" }
    }

    internal fun authJson(): String {
        return JSONObject()
            .put("version", 1)
            .put("session_id", sessionId)
            .put("side", side.name)
            .put("token", token)
            .toString()
    }

    /**
     * Leaves out the session id and token so that printing the object does not show them.
     */
    override fun toString(): String = "RelayCredentials(side=$side, redacted)"
    
    private companion object {
        val CREDENTIAL_PATTERN = "[A-Za-z0-9_-]{16,128}".toRegex()
    }
}
