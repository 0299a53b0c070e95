/*
 * Runs the receiving side of a rendezvous. A polling coroutine creates or restores a session code
 * through the gateway and checks its state every second. It renews the code at half its lifetime
 * and hands a match to onMatched or onWebMatched. A second coroutine links the same session to the
 * web path and keeps confirming it. Each loop captures the generation value it started with, and
 * every teardown bumps that value so old loops stop. MATCHED, CONNECTING and CONNECTED are
 * protected: deactivate, lockWeb, setWebAccess and retry leave them alone, and markConnecting must
 * come before markConnected.
 */
package com.selvenia.swiftdrop

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.transport.RendezvousClient
import com.selvenia.swiftdrop.transport.WebRendezvousClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Splits exactly six digits into two groups, so "123456" becomes "123 456". Any other length or
 * any non-digit returns the input unchanged.
 */
fun formatReceivingCode(code: String): String {
    if (code.length != 6 || !code.all(Char::isDigit)) return code
    return "${code.take(3)} ${code.drop(3)}"
}

/**
 * The default scope runs on the main thread with a SupervisorJob, so a failing child does not
 * cancel its siblings. The clock supplies milliseconds for every expiry and age check below.
 */
class ReceivingSessionController(
    private val gateway: ReceivingGateway = UnifiedReceivingGateway(),
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate,
    ),
    private val webSupported: Boolean = true,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    /**
     * The polling loop started by start(). It is cancelled and nulled on each teardown.
     */
    private var job: Job? = null
    /**
     * Incremented by start, deactivate, endAppSession, retry and relayEnded. Each loop compares
     * the value it captured with this one and exits once they differ.
     */
    private var generation = 0L
    private var active = false
    /**
     * Clock time of the next renewal. Zero forces a renewal on the next poll that does not find a
     * match.
     */
    private var expiresAt = 0L
    /**
     * Makes the loop call gateway.create again, and the result must keep the current code (see the
     * require below).
     */
    private var needsRegistration = false
    /**
     * When the current web link was stored. It is used for the 5 s grace period before an unready
     * link is dropped.
     */
    private var linkedAt = 0L
    private var webSession: CreatedRendezvousSession? = null
    private var webApi: WebRegistration? = null
    /**
     * Time of the last successful matched confirmation on the web link. It is null whenever no
     * link is held.
     */
    private var webVerifiedAt: Long? = null
    private var webJob: Job? = null
    /**
     * Starts equal to webSupported. lockWeb clears it and setWebAccess sets it again.
     */
    private var webAllowed = webSupported
    /**
     * Set after a web 401 or 403, or after a 404 before any link existed. It stops link() until
     * retry or setWebAccess clears it.
     */
    private var linkingBlocked = false
    private var coordinated = false
    /**
     * Secret passed to gateway.web and to onWebMatched. It is emptied by lockWeb and close.
     */
    private var access = ""
    var session by mutableStateOf<CreatedRendezvousSession?>(null)
        private set
    var status by mutableStateOf(ReceivingSessionStatus.IDLE)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var webStatus by mutableStateOf("Webb: samordningen kontrolleras")
        private set
    /**
     * Invoked when a match selects the Android path rather than web-v1.
     */
    var onMatched: ((CreatedRendezvousSession) -> Unit)? = null
    internal var onWebMatched:
        ((CreatedRendezvousSession, CreatedRendezvousSession, String) -> Unit)? = null

    /**
     * Status text shown whenever web is locked or not supported, chosen by webSupported.
     */
    private val unavailableWebStatus get() =
        if (webSupported) {
            "Webb: låst – Android fungerar fortfarande"
        } else {
            "Webb: kräver Android 10 eller senare"
        }

    internal fun setWebAccess(secret: String) {
        // Unless web is unsupported or the secret is empty, the secret must be 32 to 128
        // characters of letters, digits, underscore or hyphen. Otherwise an
        // IllegalArgumentException is thrown.
        require(!webSupported || secret.isEmpty() || secret.matches(Regex("[A-Za-z0-9_-]{32,128}")))
        // Ignored during a protected state. Otherwise the old link is stopped first, so the next
        // link() uses the new secret.
        if (
            webSupported &&
            status !in setOf(
                ReceivingSessionStatus.MATCHED,
                ReceivingSessionStatus.CONNECTING,
                ReceivingSessionStatus.CONNECTED,
            )
        ) {
            stopWeb()
            access = secret
            webAllowed = true
            linkingBlocked = false
            webStatus = "Webb: åtkomst kontrolleras"
        }
    }

    /**
     * Does nothing during a protected state, so a web handoff already under way keeps its access.
     */
    internal fun lockWeb() {
        if (status in setOf(
                ReceivingSessionStatus.MATCHED,
                ReceivingSessionStatus.CONNECTING,
                ReceivingSessionStatus.CONNECTED,
            )
        ) return
        stopWeb()
        access = ""
        webAllowed = false
        webStatus = unavailableWebStatus
    }

    internal fun pauseForLocalTransfer() {
        // Deactivating first and then setting BUSY keeps start() from launching a loop until
        // resumeAfterLocalTransfer changes the status back.
        deactivate()
        status = ReceivingSessionStatus.BUSY
        webStatus = "Webb: mottagaren är upptagen"
    }

    internal fun resumeAfterLocalTransfer() {
        // Only BUSY is turned back into WAITING, so an ERROR or protected status survives.
        if (status == ReceivingSessionStatus.BUSY) status = ReceivingSessionStatus.WAITING
        activate()
    }

    /**
     * Setting active before start() matters, because start() returns at once while active is
     * false.
     */
    fun activate() { active = true; start() }
    fun deactivate() {
        active = false
        // In a protected state only active is cleared. A running handoff keeps its session and web
        // link, and the loops exit on their next check.
        if (status !in setOf(
                ReceivingSessionStatus.MATCHED,
                ReceivingSessionStatus.CONNECTING,
                ReceivingSessionStatus.CONNECTED,
            )
        ) {
            generation += 1
            job?.cancel()
            job = null
            stopWeb()
            webStatus = "Webb: pausad i bakgrunden"
            // The create call was cancelled, so CREATING would otherwise stay on screen.
            if (status == ReceivingSessionStatus.CREATING) status = ReceivingSessionStatus.IDLE
        }
    }
    /**
     * Repeats the cancellation because deactivate skips it in protected states. Clearing session
     * makes the next start create a fresh code instead of restoring the old one.
     */
    internal fun endAppSession() {
        deactivate()
        generation += 1
        job?.cancel()
        job = null
        stopWeb()
        session = null
        needsRegistration = false
        expiresAt = 0L
        errorMessage = null
        gateway.newAppSession()
        status = ReceivingSessionStatus.IDLE
    }
    /**
     * Refused while busy or in a protected state. Otherwise it clears the block and error, stops
     * both coroutines and starts a new loop.
     */
    fun retry() {
        if (
            status == ReceivingSessionStatus.BUSY ||
            status in setOf(
                ReceivingSessionStatus.MATCHED,
                ReceivingSessionStatus.CONNECTING,
                ReceivingSessionStatus.CONNECTED,
            )
        ) return
        linkingBlocked = false
        errorMessage = null
        stopWeb()
        generation += 1
        job?.cancel()
        job = null
        // Leaving ERROR is needed so that start() and the UI reflect whether a session already
        // exists.
        status = if (session == null) ReceivingSessionStatus.IDLE else ReceivingSessionStatus.WAITING
        start()
    }
    /**
     * Moves MATCHED to CONNECTING only for the same session id. It returns false for a stale
     * session or any other status, so the caller can drop the handoff.
     */
    fun markConnecting(expected: CreatedRendezvousSession): Boolean {
        if (
            session?.sessionId == expected.sessionId &&
            status == ReceivingSessionStatus.MATCHED
        ) {
            status = ReceivingSessionStatus.CONNECTING
            return true
        }
        return false
    }
    /**
     * Takes effect only from CONNECTING for the matching session id. Otherwise the call is
     * ignored.
     */
    fun markConnected(expected: CreatedRendezvousSession) {
        if (
            session?.sessionId == expected.sessionId &&
            status == ReceivingSessionStatus.CONNECTING
        ) {
            status = ReceivingSessionStatus.CONNECTED
            if (webStatus == "Webb: ansluter") webStatus = "Webb: ansluten"
        }
    }
    /**
     * Ignored for another session. It keeps the session code but flags re-registration and zeroes
     * expiresAt, so the new loop re-creates the same code and renews at once.
     */
    fun relayEnded(expected: CreatedRendezvousSession) {
        if (session?.sessionId != expected.sessionId) return
        generation += 1
        job?.cancel()
        job = null
        stopWeb()
        needsRegistration = true
        expiresAt = 0L
        // A protected status would make start() refuse, so it is reset to IDLE first.
        status = ReceivingSessionStatus.IDLE
        start()
    }
    fun relayFailed(expected: CreatedRendezvousSession, message: String) {
        // The message stays visible until the next successful state poll clears errorMessage.
        relayEnded(expected); errorMessage = message
    }

    /**
     * Clears the fields synchronously, so link() may start again at once. The cancel call on the
     * server, limited to 5 s, and the close run in a separate coroutine, and the finally closes
     * the registration even if the cancel fails or times out.
     */
    private fun stopWeb() {
        webJob?.cancel()
        webJob = null
        val api = webApi
        val linkedSession = webSession
        webApi = null
        webSession = null
        webVerifiedAt = null
        api?.let { registration ->
            scope.launch {
                try {
                    linkedSession?.let { linked ->
                        withTimeout(5_000) { runCatching { registration.cancel(linked) } }
                    }
                } finally {
                    registration.close()
                }
            }
        }
    }

    /**
     * Returns without work while web is disallowed or blocked, while a link attempt is still
     * running, or while a link is already held.
     */
    private fun link(current: CreatedRendezvousSession) {
        if (!webAllowed || linkingBlocked) return
        if (webJob?.isActive == true || webSession != null) return
        val currentGeneration = generation
        webJob = scope.launch {
            // Stored right away, so stopWeb or close can reach this registration while link() is
            // still in flight.
            val api = gateway.web(access)
            webApi = api
            try {
                val linked = api.link(current)
                // The generation, session or active flag may have changed during api.link. The
                // fresh link is then cancelled under NonCancellable, because this job itself may
                // already be cancelled.
                if (
                    currentGeneration != generation ||
                    session?.sessionId != current.sessionId ||
                    !active
                ) {
                    withContext(NonCancellable) {
                        withTimeoutOrNull(5_000) { runCatching { api.cancel(linked) } }
                    }
                    return@launch
                }
                webSession = linked
                linkedAt = clock()
                webStatus = "Webb: länken verifieras"
                // Keep confirming the web link while this generation stays current.
                while (active && currentGeneration == generation && webSession === linked) {
                    // A failed or thrown confirmation lands in the generic catch, which drops the
                    // link and cancels it on the server.
                    api.matched(linked)
                    webVerifiedAt = clock()
                    delay(3_000)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A link held at failure time is cleared and cancelled, so the polling loop no
                // longer treats it as ready.
                val linked = webSession
                if (linked != null) {
                    webSession = null
                    webVerifiedAt = null
                    withTimeoutOrNull(5_000) { runCatching { api.cancel(linked) } }
                }
                val hadLink = linked != null
                val httpStatus =
                    (error as? WebRendezvousClient.HttpStatusException)?.status
                // Maps the HTTP status to the web status text. A 404 reads differently depending
                // on whether a link had already been made.
                webStatus = when (httpStatus) {
                    401 -> "Webb: tjänsten är ännu inte tillgänglig"
                    403 ->
                        "Webb: nätets åtkomstskydd nekar anslutningen – Android fungerar fortfarande"
                    404 ->
                        if (hadLink) {
                            "Webb: sessionen återansluts med samma kod"
                        } else {
                            "Webb: samordningen är ännu inte tillgänglig"
                        }
                    409 -> "Webb: mottagaren är upptagen"
                    else -> "Webb: offline – Android fungerar fortfarande"
                }
                // 401 and 403 always block further linking. A 404 blocks only when no link had
                // existed, and other failures keep the previous value.
                linkingBlocked = when (httpStatus) {
                    401, 403 -> true
                    404 -> !hadLink
                    else -> linkingBlocked
                }
                // The job stays active during this pause, so link() refuses to retry for 5 s.
                delay(5_000)
            } finally {
                // The registration is closed here only when no link remains. A held link keeps it
                // in webApi for stopWeb or close.
                if (webSession == null) {
                    if (webApi == api) webApi = null
                    api.close()
                }
            }
        }
    }

    /**
     * Refuses while inactive, while a loop is running, while BUSY, or in a protected state.
     */
    private fun start() {
        if (!active || job?.isActive == true) return
        if (status in setOf(
                ReceivingSessionStatus.BUSY,
                ReceivingSessionStatus.MATCHED,
                ReceivingSessionStatus.CONNECTING,
                ReceivingSessionStatus.CONNECTED,
            )
        ) return
        // Bumping the generation also stops any older loop that has not yet seen its cancellation.
        val currentGeneration = ++generation
        job = scope.launch {
            while (active && currentGeneration == generation) {
                try {
                    // Any web link belongs to the old registration, so it is stopped before a
                    // session is created.
                    if (session == null || needsRegistration) {
                        stopWeb()
                        status = ReceivingSessionStatus.CREATING
                        val created = gateway.create()
                        // Exits if the job was cancelled while create was suspended, before the
                        // result is stored.
                        ensureActive()
                        val current = session
                        // Re-registration must return the previous code. A mismatch throws
                        // IllegalArgumentException, which the catch below turns into ERROR while
                        // leaving the old session and the flag untouched for the next try.
                        require(current == null || created.code == current.code) {
                            "Den reserverade mottagningskoden kunde inte återställas"
                        }
                        session = created
                        needsRegistration = false
                        // Renewal is due at half the lifetime. For example, 600 s gives 600 × 500
                        // = 300000 ms from now.
                        expiresAt = clock() + created.expiresInSeconds * 500L
                        linkingBlocked = false
                        coordinated = false
                    }
                    val current = session!!
                    val state = gateway.state(current)
                    ensureActive()
                    coordinated = state.coordinated
                    errorMessage = null
                    if (state.matched) {
                        status = ReceivingSessionStatus.MATCHED
                        if (state.selectedMode == "web-v1") {
                            withTimeoutOrNull(5_000) {
                                // Waits up to 5 s, in 50 ms steps, for a link attempt still in
                                // flight to store its session.
                                while (webSession == null && webJob?.isActive == true) delay(50)
                            }
                            val linked = webSession
                            // Counts as verified only if a link exists, its code matches, and a
                            // fresh matched call returns true within 5 s.
                            val verified = linked?.takeIf {
                                it.code == current.code
                            }?.let { value ->
                                withTimeoutOrNull(5_000) { webApi?.matched(value) } == true
                            } == true
                            if (!verified || linked == null || linked.code != current.code) {
                                webStatus = "Webb: sessionen kunde inte verifieras"
                                // relayEnded cancels this job and starts a new registration loop,
                                // so this one just returns.
                                relayEnded(current)
                                return@launch
                            }
                            // Only the confirmation job is cancelled. The link and webApi stay in
                            // place for onWebMatched, and the job's finally leaves the
                            // registration open because webSession is set.
                            webJob?.cancel()
                            webJob = null
                            webStatus = "Webb: ansluter"
                            onWebMatched?.invoke(current, linked, access)
                        } else {
                            // The Android path owns the match, so any web link is released.
                            stopWeb()
                            webStatus = "Webb: Android äger mottagaren"
                            onMatched?.invoke(current)
                        }
                        // A match ends polling. Only relayEnded, retry or a fresh activation
                        // starts a new loop.
                        return@launch
                    } else {
                        if (clock() >= expiresAt) {
                            gateway.renew(current)
                            // The deadline is measured again after renew returns, using the same
                            // half-lifetime rule.
                            expiresAt = clock() + current.expiresInSeconds * 500L
                        }
                        status = ReceivingSessionStatus.WAITING
                        if (!webAllowed) webStatus = unavailableWebStatus
                        else if (!coordinated)
                            webStatus = "Webb: samordningen är ännu inte driftsatt"
                        else {
                            if (!state.webReady && webSession != null) {
                                webStatus = "Webb: länken kontrolleras"
                            }
                            // An unready link is given 5 s from linkedAt and then dropped, so the
                            // link() below can create a new one.
                            if (webSession != null && !state.webReady && clock() - linkedAt >= 5_000) {
                                stopWeb()
                            }
                            link(current)
                            val verifiedAt = webVerifiedAt
                            // Reported ready only if the server says web is ready and a
                            // confirmation succeeded within the last 5 s.
                            if (
                                state.webReady &&
                                webSession != null &&
                                verifiedAt != null &&
                                clock() - verifiedAt <= 5_000
                            ) {
                                webStatus = "Webb: redo med samma kod"
                            } else if (webSession != null) {
                                webStatus = "Webb: länken kontrolleras"
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    val httpStatus =
                        (error as? RendezvousClient.HttpStatusException)?.status
                    // These statuses mean the registration is gone. It is re-created with the same
                    // code on the next iteration.
                    if (httpStatus in setOf(401, 403, 404, 410)) {
                        stopWeb()
                        needsRegistration = true
                    }
                    status = ReceivingSessionStatus.ERROR
                    errorMessage = "Android: anslutningen kunde inte kontrolleras. Försöker igen."
                    webStatus =
                        if (webAllowed) "Webb: inte verifierat redo"
                        else unavailableWebStatus
                }
                // Polls once per second, and also waits this second after an error before trying
                // again.
                delay(1_000)
            }
        }
    }

    /**
     * Cancelling the scope means stopWeb's background coroutine could not run, so the registration
     * is closed directly here without a server-side cancel of the link.
     */
    fun close() {
        active = false
        access = ""
        val api = webApi
        webApi = null
        webSession = null
        webVerifiedAt = null
        scope.cancel()
        api?.close()
    }
}
