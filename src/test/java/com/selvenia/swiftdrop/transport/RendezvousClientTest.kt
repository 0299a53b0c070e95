/*
 * Runs RendezvousClient against a local MockWebServer over HTTPS. The server's certificate is
 * generated for localhost, and the OkHttp client trusts only that certificate and follows no
 * redirects. Each test first checks that invalid arguments are refused before any request is made,
 * then queues replies and checks how the client parses them and which exception, status and
 * message each failure produces.
 */
package com.selvenia.swiftdrop.transport

import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the client refuses to send and which server replies it refuses to believe. */
@RunWith(RobolectricTestRunner::class)
class RendezvousClientTest {
    /**
     * The subject alternative name localhost matches the address the server binds, so hostname
     * verification passes.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val api = MockWebServer().apply {
        // The second argument turns off proxy tunnelling.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 0 lets the OS pick a free port.
        start(InetAddress.getByName("localhost"), 0)
    }
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val client = RendezvousClient(
        api.url("").toString().trimEnd('/'),
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build(),
    )
    /**
     * 43 characters are accepted; the 42-character token below is refused without a request.
     */
    private val token = "t".repeat(43)
    private val id = "session_0123456789abcdef"

    @After fun close() = api.shutdown()

    private fun reply(status: Int, body: String = "{}") = api.enqueue(MockResponse().setResponseCode(status).setBody(body))

    /**
     * Runs the suspend call under runBlocking and returns the thrown exception, so its message or
     * status can be checked.
     */
    private inline fun <reified T : Throwable> fails(crossinline call: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { call() } }

    /**
     * A well-formed registration reply. Extra pairs replace keys of the same name, because map
     * plus pairs keeps the later value.
     */
    private fun session(vararg pairs: Pair<String, Any>) = JSONObject(mapOf("code" to "123456", "session_id" to id,
        "owner_token" to "owner_0123456789abcdef", "relay_token_a" to "relay_0123456789abcdef", "expires_in_seconds" to 120) + pairs).toString()

    @Test fun joinSendsOnlySixDigitCodesAndMapsRefusals() {
        // Seven digits and a letter are both refused locally.
        listOf("1234567", "12345a").forEach { fails<IllegalArgumentException> { client.join(it) } }
        // A plain http base URL is refused when the client is built.
        assertThrows(IllegalArgumentException::class.java) { RendezvousClient("http://relay.rendezvous.example:8444") }
        // None of the refusals above reached the server.
        assertEquals(0, api.requestCount)

        reply(200, """{"status":"matched","session_id":"$id","relay_token_b":"relay_b_0123456789abcdef"}""")
        val credentials = runBlocking { client.join("012345") }
        // A matched reply gives side B's credentials.
        assertEquals(listOf(id, RelayCredentials.Side.B, "relay_b_0123456789abcdef"), listOf(credentials.sessionId, credentials.side, credentials.token))
        // The code travels in the JSON body of /sessions/join, with its leading zero kept.
        assertEquals("/sessions/join" to "012345", api.takeRequest().let { it.path to JSONObject(it.body.readUtf8()).getString("code") })

        // 404, 410 and 422 all map to the same IOException message.
        for (status in listOf(404, 410, 422)) {
            reply(status)
            assertEquals("Koden är ogiltig eller har gått ut", fails<IOException> { client.join("123456") }.message)
        }
        reply(401)
        // Other error statuses are raised as HttpStatusException carrying the status.
        assertEquals(401, fails<RendezvousClient.HttpStatusException> { client.join("123456") }.status)
        api.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://elsewhere.example/"))
        // The redirect is not followed and is reported as status 302.
        assertEquals(302, fails<RendezvousClient.HttpStatusException> { client.join("123456") }.status)
        reply(200, """{"status":"waiting","session_id":"$id","relay_token_b":"relay_b_0123456789abcdef"}""")
        // A 200 reply whose status is not "matched" is still a failure.
        assertEquals("Sessionen kunde inte kopplas ihop", fails<IOException> { client.join("123456") }.message)
    }

    @Test fun registrationRepliesMustBeWellFormed() {
        fails<IllegalArgumentException> { client.registerReceiver("t".repeat(42)) }
        assertEquals(0, api.requestCount)

        reply(200, session())
        val session = runBlocking { client.registerReceiver(token) }
        // Every field of the reply lands in CreatedRendezvousSession.
        assertEquals(CreatedRendezvousSession("123456", id, "owner_0123456789abcdef", "relay_0123456789abcdef", 120), session)
        assertEquals(token, JSONObject(api.takeRequest().body.readUtf8()).getString("receiver_token"))
        reply(200, """{"status":"waiting"}""")
        runBlocking { client.status(session, unified = true) }
        // With unified set, status goes to /receivers/status and authenticates with the owner
        // token as a Bearer header.
        assertEquals("/receivers/status" to "Bearer owner_0123456789abcdef", api.takeRequest().let { it.path to it.getHeader("Authorization") })

        // A relay token containing spaces, truncated JSON and a body of more than 16,400 bytes
        // each fail as IOException.
        listOf(session("relay_token_a" to "bad token 0123456789"), "{", session("padding" to "x".repeat(16_400))).forEach {
            reply(200, it)
            fails<IOException> { client.registerReceiver(token) }
        }
        // 120 seconds is accepted, but 301 is refused with IllegalArgumentException rather than
        // IOException.
        reply(200, session("expires_in_seconds" to 301))
        fails<IllegalArgumentException> { client.registerReceiver(token) }
        reply(503)
        assertEquals("Rendezvous-servern svarade med fel (HTTP 503)", fails<RendezvousClient.HttpStatusException> { client.registerReceiver(token) }.message)
    }
}
