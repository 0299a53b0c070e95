/*
 * Pairs two sides through a rendezvous server over HTTPS, using a six-digit code to hand out relay
 * credentials. The creating side calls create or registerReceiver. It then polls awaitMatched or
 * status with its owner token, while the other side calls join with the code and receives side B
 * credentials. Every request goes through execute, which turns the OkHttp async callback into a
 * suspending call, turns non-2xx replies into HttpStatusException and parses a size-capped JSON
 * body. Server fields are checked against fixed patterns by requiredString before use.
 */
package com.selvenia.swiftdrop.transport

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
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

/** Short-code HTTPS rendezvous client. */
class RendezvousClient(
  private val baseUrl: String = BASE_URL,
  private val http: OkHttpClient =
    OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .build(),
) {
  /**
   * Non-HTTPS base URLs fail at construction. The default client also does not follow redirects,
   * so each request goes only to the URL built from baseUrl.
   */
  init {
    require(baseUrl.startsWith("https://", ignoreCase = true)) {
      "HTTPS is required"
    }
  }

  /**
   * A missing expires_in_seconds defaults to 120, and any value is clamped to 1..300, so 0 becomes
   * 1 and 900 becomes 300. A malformed code or token throws IOException.
   */
  suspend fun create(): CreatedRendezvousSession {
    val response = post("/sessions", JSONObject())
    return CreatedRendezvousSession(
      code = response.requiredString("code", CODE_PATTERN),
      sessionId = response.requiredString("session_id", TOKEN_PATTERN),
      ownerToken = response.requiredString("owner_token", TOKEN_PATTERN),
      relayToken = response.requiredString("relay_token_a", TOKEN_PATTERN),
      expiresInSeconds = response.optLong("expires_in_seconds", 120)
        .coerceIn(1, 300),
    )
  }

  /** Registers a receiver waiting for short-code rendezvous. */
  internal suspend fun registerReceiver(
    token: String,
  ): CreatedRendezvousSession {
    // Fails with IllegalArgumentException before any network call unless the token is exactly 43
    // letters, digits, underscores or hyphens.
    require(Regex("[A-Za-z0-9_-]{43}").matches(token))
    val response = post(
      "/receivers/register",
      JSONObject().put("receiver_token", token),
    )
    // Unlike create, expires_in_seconds is mandatory here and an out-of-range value is rejected
    // rather than clamped. getLong throws JSONException when the field is absent.
    return CreatedRendezvousSession(
      code = response.requiredString("code", CODE_PATTERN),
      sessionId = response.requiredString("session_id", TOKEN_PATTERN),
      ownerToken = response.requiredString("owner_token", TOKEN_PATTERN),
      relayToken = response.requiredString("relay_token_a", TOKEN_PATTERN),
      expiresInSeconds = response.getLong("expires_in_seconds")
        .also { require(it in 1..300) },
    )
  }

  internal suspend fun status(
    session: CreatedRendezvousSession,
    unified: Boolean,
  ): JSONObject {
    // The receivers endpoint is used when unified is true, otherwise the sessions one. The parsed
    // object is returned without field checks, so the caller reads what it needs.
    val path = if (unified) "/receivers/status" else "/sessions/status"
    val request = Request.Builder()
      .url("$baseUrl$path")
      .header("Authorization", "Bearer ${session.ownerToken}")
      .get()
      .build()
    return execute(request)
  }

  suspend fun join(code: String): RelayCredentials {
    require(RendezvousCode.isValid(code)) {
      "Ange en kod med sex siffror"
    }
    // HTTP 404, 410 and 422 become a single invalid-or-expired-code error. Any other HTTP failure
    // propagates as HttpStatusException.
    val response = try {
      post("/sessions/join", JSONObject().put("code", code))
    } catch (failure: HttpStatusException) {
      if (
        failure.status == 404 ||
          failure.status == 410 ||
          failure.status == 422
      ) {
        throw IOException("Koden är ogiltig eller har gått ut")
      }
      throw failure
    }
    // A 2xx reply whose status is anything other than matched, including a missing status, still
    // fails the join.
    if (response.optString("status") != "matched") {
      throw IOException("Sessionen kunde inte kopplas ihop")
    }
    return RelayCredentials(
      sessionId = response.requiredString("session_id", TOKEN_PATTERN),
      side = RelayCredentials.Side.B,
      token = response.requiredString("relay_token_b", TOKEN_PATTERN),
    )
  }

  suspend fun awaitMatched(
    session: CreatedRendezvousSession,
  ) {
    // The deadline is fixed once on a monotonic clock. With 120 seconds and one-second pauses, the
    // loop makes at most about 120 polls, and fewer if requests are slow.
    val deadline =
      System.nanoTime() + TimeUnit.SECONDS.toNanos(session.expiresInSeconds)
    while (true) {
      if (System.nanoTime() >= deadline) {
        throw IOException("Koden har gått ut")
      }
      val request = Request.Builder()
        .url("$baseUrl/sessions/status")
        .header("Authorization", "Bearer ${session.ownerToken}")
        .get()
        .build()
      val response = execute(request)
      // Only waiting keeps polling. An unknown or missing status ends the wait with an error
      // instead of looping until the deadline.
      when (response.optString("status")) {
        "waiting" -> delay(POLL_INTERVAL_MS)
        "matched" -> return
        "expired", "cancelled", "not_found" -> throw IOException(
          "Sessionen har gått ut eller avbrutits",
        )
        else -> throw IOException(
          "Oväntat svar från rendezvous-servern",
        )
      }
    }
  }

  private suspend fun post(path: String, json: JSONObject): JSONObject {
    val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
    val request = Request.Builder()
      .url("$baseUrl$path")
      .post(body)
      .build()
    return execute(request)
  }

  internal suspend fun execute(request: Request): JSONObject =
    suspendCancellableCoroutine { continuation ->
      val call = http.newCall(request)
      // Cancelling the coroutine cancels the HTTP call. The isActive checks below stop a late
      // callback from resuming a continuation that has already finished or been cancelled.
      continuation.invokeOnCancellation { call.cancel() }
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          if (continuation.isActive) {
            continuation.resumeWithException(
              IOException("Rendezvous-servern kunde inte nås", e),
            )
          }
        }

        override fun onResponse(call: Call, response: Response) {
          try {
            val parsed = response.use {
              if (!it.isSuccessful) throw HttpStatusException(it.code)
              val body = it.body
                ?: throw IOException(
                  "Tomt svar från rendezvous-servern",
                )
              // contentLength is -1 when unknown, so this only rejects bodies declared too large.
              // The length check after reading covers the rest, though it counts characters rather
              // than bytes.
              if (body.contentLength() > MAX_RESPONSE_BYTES) {
                throw IOException(
                  "Ogiltigt svar från rendezvous-servern",
                )
              }
              val text = body.string()
              if (text.length > MAX_RESPONSE_BYTES) {
                throw IOException(
                  "Ogiltigt svar från rendezvous-servern",
                )
              }
              try {
                JSONObject(text)
              } catch (e: Exception) {
                throw IOException(
                  "Ogiltigt svar från rendezvous-servern",
                )
              }
            }
            if (continuation.isActive) continuation.resume(parsed)
          } catch (e: Exception) {
            if (continuation.isActive) continuation.resumeWithException(e)
          }
        }
      })
    }

  private fun JSONObject.requiredString(
    name: String,
    pattern: Regex,
  ): String {
    // A missing field and a malformed one both raise the same IOException.
    val value = optString(name)
    if (!pattern.matches(value)) {
      throw IOException("Servern returnerade ogiltiga sessionsuppgifter")
    }
    return value
  }

  /**
   * The message depends on the status: 401 and 403 share one text, 404 and 410 another, and for
   * example 500 gets a generic text containing the number. join reads status to remap its own
   * cases.
   */
  class HttpStatusException(
    val status: Int,
  ) : IOException(
    when (status) {
      401, 403 -> "Sessionen är inte längre giltig"
      404, 410 -> "Sessionen eller koden har gått ut"
      else -> "Rendezvous-servern svarade med fel (HTTP $status)"
    },
  )

  companion object {
    const val BASE_URL = "https://relay.rendezvous.example:8444"
    private const val POLL_INTERVAL_MS = 1_000L
    private const val MAX_RESPONSE_BYTES = 16_384L
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    private val CODE_PATTERN = Regex("[0-9]{6}")
    // Tokens are 16 to 128 URL-safe characters. Codes are exactly six digits, the same rule
    // RendezvousCode applies.
    private val TOKEN_PATTERN = Regex("[A-Za-z0-9_-]{16,128}")
  }
}
