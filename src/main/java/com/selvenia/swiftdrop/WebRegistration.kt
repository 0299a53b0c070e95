/*
 * Wraps a WebRendezvousClient at its base URL around an OkHttpClient built by WebEndpoints for the
 * given access value. link, matched and cancel pass straight through to that client. close
 * releases the HTTP client through OwnedHttpClientCleanup, so each instance should be closed when
 * the session ends.
 */
package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.transport.OwnedHttpClientCleanup
import com.selvenia.swiftdrop.transport.WebRendezvousClient
import com.selvenia.swiftdrop.web.WebEndpoints
import okhttp3.OkHttpClient

/** Links a receiving session to the web rendezvous API, over its own HTTP client. */
class WebRegistration(access: String) : AutoCloseable {
    private val http: OkHttpClient = WebEndpoints.client(access)
    private val client: WebRendezvousClient = WebRendezvousClient(WebRendezvousClient.BASE_URL, http)
    private val cleanup = OwnedHttpClientCleanup(http)

    suspend fun link(legacy: CreatedRendezvousSession): CreatedRendezvousSession = client.link(legacy)

    suspend fun matched(session: CreatedRendezvousSession): Boolean = client.matched(session)

    suspend fun cancel(session: CreatedRendezvousSession) = client.cancel(session)

    override fun close() = cleanup.close()
}
