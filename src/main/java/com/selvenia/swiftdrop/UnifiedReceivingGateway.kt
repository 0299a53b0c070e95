/*
 * Implements ReceivingGateway on RendezvousClient, registering this receiver under a random token
 * that is kept for the whole app session. create and renew both register that token again, and
 * state reads the server status into a ReceiverState. newAppSession swaps in a fresh token, so the
 * next registration gets a new code.
 */
package com.selvenia.swiftdrop

import android.util.Base64
import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.transport.RendezvousClient
import java.security.SecureRandom

/**
 * Registers this receiver under one token per app session, so every registration and renewal
 * keeps the same code.
 */
class UnifiedReceivingGateway : ReceivingGateway {
    private val client = RendezvousClient()
    private var token = newToken()

    override suspend fun create(): CreatedRendezvousSession = client.registerReceiver(token)

    /**
     * The session passed in is not used; renewing just registers the same token again.
     */
    override suspend fun renew(session: CreatedRendezvousSession): CreatedRendezvousSession =
        client.registerReceiver(token)

    override suspend fun state(session: CreatedRendezvousSession): ReceiverState {
        val json = client.status(session, unified = true)
        val status = json.getString("status")
        // Any status other than "waiting" or "matched" makes require throw
        // IllegalArgumentException.
        require(status in setOf("waiting", "matched"))
        return ReceiverState(
            matched = status == "matched",
            selectedMode = if (json.isNull("selected_mode")) null else json.getString("selected_mode"),
            webReady = json.optBoolean("web_ready"),
            coordinated = json.optBoolean("coordinated"),
        )
    }

    override fun web(access: String): WebRegistration = WebRegistration(access)

    override fun newAppSession() {
        token = newToken()
    }

    private fun newToken(): String {
        // 32 random bytes give the 43 URL-safe characters the server expects.
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
