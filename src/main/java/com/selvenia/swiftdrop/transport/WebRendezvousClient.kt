/*
 * Talks to an HTTPS rendezvous API over OkHttp: it creates or links owner sessions, polls their
 * status, joins by code from the other side, and cancels them. Every request goes through execute,
 * which turns OkHttp's callback into a suspend call, caps the response size and parses a JSON
 * object. Server fields are checked against regex patterns before they become
 * CreatedRendezvousSession or RelayCredentials. The owner side calls create or link, then
 * awaitMatched or matched, and may call cancel. The peer calls join with the six-digit code.
 */
package com.selvenia.swiftdrop.transport

import com.selvenia.swiftdrop.web.WebEndpoints
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Client for the HTTPS browser rendezvous API.
 */
class WebRendezvousClient(
    private val baseUrl: String = BASE_URL,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    init {
        WebEndpoints.requireEndpoint(baseUrl, "https")
        require(baseUrl.startsWith("https://", ignoreCase = true)) { "HTTPS is required" }
    }

    /**
     * Only web-v1 is accepted. The expiry falls back to 120 when the field is absent and is
     * clamped to 1..300, so 600 becomes 300 and 0 becomes 1.
     */
    suspend fun create(securityMode: String = "web-v1"): CreatedRendezvousSession {
        require(securityMode == "web-v1") { "Unsupported security mode" }
        val json = post("/sessions", JSONObject().put("security_mode", securityMode))
        return CreatedRendezvousSession(
            code = json.requiredString("code", CODE_PATTERN),
            sessionId = json.requiredString("session_id", TOKEN_PATTERN),
            ownerToken = json.requiredString("owner_token", TOKEN_PATTERN),
            relayToken = json.requiredString("relay_token_a", TOKEN_PATTERN),
            expiresInSeconds = json.optLong("expires_in_seconds", 120).coerceIn(1, 300),
        )
    }

    /** Checks the session status once and reports whether a peer has joined. */
    internal suspend fun matched(session: CreatedRendezvousSession): Boolean {
        val json = execute(
            Request.Builder()
                .url("$baseUrl/sessions/status")
                .header("Authorization", "Bearer ${session.ownerToken}")
                .get()
                .build(),
        )
        // A status body must echo the same session id and one of two known statuses; otherwise
        // require throws IllegalArgumentException rather than IOException.
        require(json.getString("session_id") == session.sessionId)
        require(json.getString("status") in setOf("waiting", "matched"))
        return json.getString("status") == "matched"
    }

    /** Links a legacy session to the web receiver API, keeping its code. */
    internal suspend fun link(legacy: CreatedRendezvousSession): CreatedRendezvousSession {
        val json = post("/receivers/web", JSONObject().put("legacy_owner_token", legacy.ownerToken))
        // The linked session must stay web-v1 and keep the legacy code. Its expiry may not exceed
        // the legacy one: with a legacy value of 120, a response of 150 is rejected.
        require(json.optString("security_mode") == "web-v1" && json.optString("code") == legacy.code)
        val expiresInSeconds = json.getLong("expires_in_seconds")
        require(expiresInSeconds in 1L..legacy.expiresInSeconds)
        return CreatedRendezvousSession(
            code = legacy.code,
            sessionId = json.requiredString("session_id", TOKEN_PATTERN),
            ownerToken = json.requiredString("owner_token", TOKEN_PATTERN),
            relayToken = json.requiredString("relay_token_a", TOKEN_PATTERN),
            expiresInSeconds = expiresInSeconds,
        )
    }

    /** Polls the status API until the session is matched. Expiration is inferred from a local monotonic clock. */
    suspend fun awaitMatched(session: CreatedRendezvousSession) {
        // Uses the monotonic nanoTime clock, so wall-clock changes do not move the deadline. With
        // 120 seconds it makes about one request per second, plus request time, until the
        // deadline.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(session.expiresInSeconds)
        while (System.nanoTime() < deadline) {
            val json = execute(
                Request.Builder()
                    .url("$baseUrl/sessions/status")
                    .header("Authorization", "Bearer ${session.ownerToken}")
                    .get()
                    .build(),
            )
            // A missing status reads as an empty string and lands in the else branch, which
            // throws.
            when (json.optString("status")) {
                "waiting" -> delay(POLL_INTERVAL_MS)
                "matched" -> return
                "expired", "cancelled" -> throw IOException("Sessionen har gått ut eller avbrutits")
                "not_found" -> throw IOException("Sessionen har gått ut eller avbrutits")
                else -> throw IOException("Oväntat svar från rendezvous-servern")
            }
        }
        // Reached only when the deadline passes while the server still reports waiting.
        throw IOException("Koden har gått ut")
    }

    /** Joins a session by code and returns the side-B relay credentials. */
    suspend fun join(code: String): RelayCredentials {
        // The code is checked locally before any network call.
        require(RendezvousCode.isValid(code)) { "Ange en kod med sex siffror" }
        val json = try {
            post("/sessions/join", JSONObject().put("code", code))
        } catch (error: HttpStatusException) {
            // Not-found, gone and unprocessable all map to one message, so the caller cannot tell
            // them apart. Any other HTTP status is rethrown unchanged.
            if (error.status == 404 || error.status == 410 || error.status == 422) {
                throw IOException("Koden är ogiltig eller har gått ut")
            }
            throw error
        }
        if (json.optString("status") != "matched") throw IOException("Sessionen kunde inte kopplas ihop")
        // A response without security_mode counts as legacy-v1. Any other mode is refused here.
        if (json.optString("security_mode", "legacy-v1") != "legacy-v1") {
            throw IOException("Web security sessions require the separate verified DEV receiver")
        }
        return RelayCredentials(
            sessionId = json.requiredString("session_id", TOKEN_PATTERN),
            side = RelayCredentials.Side.B,
            token = json.requiredString("relay_token_b", TOKEN_PATTERN),
        )
    }

    /**
     * The parsed body is discarded, but execute still requires a 2xx status and a JSON object
     * body, so an empty success body raises an IOException.
     */
    suspend fun cancel(session: CreatedRendezvousSession) {
        execute(
            Request.Builder()
                .url("$baseUrl/sessions")
                .header("Authorization", "Bearer ${session.ownerToken}")
                .delete()
                .build(),
        )
    }

    private suspend fun post(path: String, json: JSONObject): JSONObject {
        // The POST carries no Authorization header; create, join and link are identified only by
        // their body fields.
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        return execute(Request.Builder().url("$baseUrl$path").post(body).build())
    }

    /**
     * Cancelling the coroutine cancels the OkHttp call. The isActive checks in both callbacks stop
     * a resume after cancellation has already completed the continuation.
     */
    internal suspend fun execute(request: Request): JSONObject = suspendCancellableCoroutine { continuation ->
        val call = http.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) continuation.resumeWithException(IOException("Rendezvous-servern kunde inte nås", e))
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val json = response.use {
                        // A non-2xx status becomes HttpStatusException carrying the code, which
                        // join inspects.
                        if (!it.isSuccessful) throw HttpStatusException(it.code)
                        val body = it.body ?: throw IOException("Tomt svar från rendezvous-servern")
                        // contentLength is -1 when the length is unknown, so a body without a
                        // declared length passes this check and relies on the length check after
                        // reading.
                        if (body.contentLength() > MAX_RESPONSE_BYTES) {
                            throw IOException("Ogiltigt svar från rendezvous-servern")
                        }
                        val text = body.string()
                        // This counts characters of the decoded text, not bytes.
                        if (text.length > MAX_RESPONSE_BYTES) {
                            throw IOException("Ogiltigt svar från rendezvous-servern")
                        }
                        try {
                            JSONObject(text)
                        } catch (_: Exception) {
                            throw IOException("Ogiltigt svar från rendezvous-servern")
                        }
                    }
                    if (continuation.isActive) continuation.resume(json)
                } catch (error: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        })
    }

    /**
     * A missing field yields an empty string, which every pattern here rejects because each needs
     * at least six characters.
     */
    private fun JSONObject.requiredString(name: String, pattern: Regex): String {
        val value = optString(name)
        if (!pattern.matches(value)) throw IOException("Servern returnerade ogiltiga sessionsuppgifter")
        return value
    }

    /**
     * The message depends on the status: 401 and 403 say the service is unavailable, 404 and 410
     * say the session expired, and anything else includes the raw code.
     */
    class HttpStatusException(val status: Int) : IOException(messageFor(status)) {
        companion object {
            private fun messageFor(status: Int): String {
                return if (status == 401 || status == 403) "Webbtjänsten är inte tillgänglig (HTTP $status). Försök igen senare"
                else if (status == 410 || status == 404) "Sessionen eller koden har gått ut"
                else "Rendezvous-servern svarade med fel (HTTP $status)"
            }
        }
    }

    companion object {
        const val BASE_URL = "https://rendezvous.example/api"
        private const val POLL_INTERVAL_MS = 1_000L
        /**
         * The limit is 16 KiB, applied both to the declared length and to the decoded text.
         */
        private const val MAX_RESPONSE_BYTES = 16 * 1024L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val CODE_PATTERN = Regex("[0-9]{6}")
        /**
         * Tokens are 16 to 128 characters of letters, digits, underscore or hyphen.
         */
        private val TOKEN_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")
    }
}
