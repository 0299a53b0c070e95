/*
 * Chooses between a direct peer-to-peer route and a WSS relay route by running a two-sided
 * handshake over a signaling channel. After both sides exchange HELLO, side A coordinates (offer,
 * candidates, then SELECT, LOCK and GO) while every other side follows, answering offers and
 * replying ACK/LOCKED or NACK. The optional direct attempt is shared mutable state: most
 * direct-connection errors close it and set it to null, which steers the outcome to WSS. The
 * prepare, activate and discardPrepared callbacks bracket the selection, and the agreed route is
 * recorded in lock before negotiate returns.
 */
package com.selvenia.swiftdrop.transport

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * direct is a var so that disableDirect can drop it; timeouts are in milliseconds, defaulting to
 * 20,000 for the direct attempt and 15,000 for each control wait.
 */
class InternetRouteNegotiator(
    private val side: RelayCredentials.Side,
    private val signaling: RouteSignaling,
    private var direct: DirectAttempt?,
    private val prepare: (InternetRoute) -> Boolean,
    private val activate: (InternetRoute) -> Boolean,
    private val discardPrepared: () -> Unit,
    private val p2pTimeoutMillis: Long = 20_000,
    private val controlTimeoutMillis: Long = 15_000
) {
    /**
     * Set when an OFFER arrives on the following side, so FAILED is never reported before the
     * coordinator has tried a direct connection.
     */
    private var offerReceived = false
    /**
     * readySent and failureSent make side B send READY or FAILED at most once each.
     */
    private var readySent = false
    private var failureSent = false
    /**
     * Set only when the route ends as WSS, so it stays null after a P2P selection.
     */
    var p2pResult: P2pResult? = null
        private set

    val lock = RouteLock()

    /**
     * The first message must be HELLO within the control timeout; any other type fails the check.
     * A peer whose p2pVersion is not 1 forces the relay route by disabling the direct attempt.
     */
    fun negotiate(): InternetRoute {
        signaling.send(RouteMessage(RouteMessage.Type.HELLO))
        val hello = waitFor(controlTimeoutMillis)
        check(hello.type == RouteMessage.Type.HELLO) { "Invalid route handshake" }
        if (hello.p2pVersion != 1) disableDirect()
        val chosen = if (side == RelayCredentials.Side.A) coordinate() else follow()
        // Both branches lock their route before returning, so this holds on every successful path.
        check(lock.route == chosen)
        return chosen
    }

    private fun coordinate(): InternetRoute {
        // This deadline bounds only the direct-connection phase, not the later SELECT/LOCK
        // exchange.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(p2pTimeoutMillis)
        var remoteReady = false
        var failed = direct == null
        if (direct != null) try {
            signaling.send(RouteMessage(RouteMessage.Type.OFFER, sdp = direct!!.createOffer()))
        } catch (_: Exception) {
            disableDirect(); failed = true
        }
        // Leaves when direct is dropped, the peer sends FAILED, the deadline passes, or the
        // channel is open and the peer reported READY.
        while (direct != null && !failed && System.nanoTime() < deadline) {
            sendLocalCandidates(); sendReadiness()
            if (direct?.isOpen() == true && remoteReady) break
            val message = signaling.poll(POLL_MS)
            if (message != null) when (message.type) {
                RouteMessage.Type.ANSWER -> attempt { direct?.receiveAnswer(checkNotNull(message.sdp) { "Missing answer" }) }
                RouteMessage.Type.CANDIDATE -> attempt { direct?.addCandidate(checkNotNull(message.candidate) { "Missing candidate" }) }
                RouteMessage.Type.READY -> remoteReady = true
                RouteMessage.Type.FAILED -> failed = true
                else -> throw IOException("Unexpected route signaling message")
            }
            if (direct?.hasFailed == true) disableDirect()
        }
        // P2P needs all three: an open channel, the peer's READY and no FAILED.
        var route = if (direct?.isOpen() == true && remoteReady && !failed) InternetRoute.P2P else InternetRoute.WSS
        if (route == InternetRoute.WSS) {
            // TIMEOUT is reported only when the attempt was still alive and unfailed at the
            // deadline, for example open but READY never arrived; every other fallback is FAILED.
            p2pResult = if (direct != null && !failed && System.nanoTime() >= deadline) P2pResult.TIMEOUT else P2pResult.FAILED
            disableDirect()
        }
        // A failed P2P preparation falls back to WSS, but a failed WSS preparation is fatal.
        if (!prepare(route)) {
            if (route == InternetRoute.WSS) throw IOException("WSS route preparation failed")
            discardPrepared(); disableDirect(); route = InternetRoute.WSS
            p2pResult = P2pResult.FAILED
            check(prepare(route)) { "WSS route preparation failed" }
        }
        // Each P2P rejection switches to WSS and repeats; a WSS round accepts no NACK, so at most
        // one P2P round precedes the WSS round.
        while (true) {
            signaling.send(RouteMessage(RouteMessage.Type.SELECT, route, result = p2pResult))
            var reply = waitForSelectionReply(controlTimeoutMillis)
            if (reply.type == RouteMessage.Type.NACK && route == InternetRoute.P2P) {
                discardPrepared(); disableDirect(); route = InternetRoute.WSS; p2pResult = P2pResult.FAILED
                check(prepare(route)) { "WSS route preparation failed" }; continue
            }
            check(reply.type == RouteMessage.Type.ACK && reply.route == route) { "Route selection was not acknowledged" }
            // Rechecked after ACK because the channel can close during the exchange; ABORT tells
            // the follower to discard its preparation.
            if (route == InternetRoute.P2P && direct?.isOpen() != true) {
                signaling.send(RouteMessage(RouteMessage.Type.ABORT, route))
                discardPrepared(); disableDirect(); route = InternetRoute.WSS; p2pResult = P2pResult.FAILED
                check(prepare(route)) { "WSS route preparation failed" }; continue
            }
            signaling.send(RouteMessage(RouteMessage.Type.LOCK, route))
            reply = waitForSelectionReply(controlTimeoutMillis)
            if (reply.type == RouteMessage.Type.NACK && route == InternetRoute.P2P) {
                discardPrepared(); disableDirect(); route = InternetRoute.WSS; p2pResult = P2pResult.FAILED
                check(prepare(route)) { "WSS route preparation failed" }; continue
            }
            check(reply.type == RouteMessage.Type.LOCKED && reply.route == route) { "Peer did not lock route" }
            if (route == InternetRoute.P2P && direct?.isOpen() != true) {
                signaling.continueControl()
                signaling.send(RouteMessage(RouteMessage.Type.ABORT, route))
                discardPrepared(); disableDirect(); route = InternetRoute.WSS; p2pResult = P2pResult.FAILED
                check(prepare(route)) { "WSS route preparation failed" }; continue
            }
            // Activation and the local lock happen before GO is sent, so the follower starts only
            // after this side has committed.
            signaling.finishControl()
            check(activate(route)) { "Selected route activation failed" }
            lock.lock(route)
            signaling.send(RouteMessage(RouteMessage.Type.GO, route))
            return route
        }
    }

    private fun follow(): InternetRoute {
        // The follower waits through both phases, 35,000 ms with defaults, since SELECT comes only
        // after the coordinator's direct attempt.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(p2pTimeoutMillis + controlTimeoutMillis)
        while (System.nanoTime() < deadline) {
            sendLocalCandidates(); sendReadiness()
            val message = signaling.poll(POLL_MS) ?: continue
            when (message.type) {
                // offerReceived is set even when direct is already null, which lets sendReadiness
                // report FAILED.
                RouteMessage.Type.OFFER -> { offerReceived = true; attempt {
                    val answer = direct?.receiveOffer(checkNotNull(message.sdp) { "Missing offer" })
                    if (answer != null) signaling.send(RouteMessage(RouteMessage.Type.ANSWER, sdp = answer))
                } }
                RouteMessage.Type.CANDIDATE -> attempt { direct?.addCandidate(checkNotNull(message.candidate) { "Missing candidate" }) }
                RouteMessage.Type.SELECT -> {
                    val route = message.route ?: throw IOException("Missing route")
                    // A WSS selection without a result is treated as FAILED.
                    if (route == InternetRoute.WSS) p2pResult = message.result ?: P2pResult.FAILED
                    // NACK on an unusable P2P selection, then keep polling for the coordinator's
                    // WSS SELECT.
                    if (route == InternetRoute.P2P && direct?.isOpen() != true) {
                        signaling.send(RouteMessage(RouteMessage.Type.NACK, route)); disableDirect(); continue
                    }
                    if (route == InternetRoute.WSS) disableDirect()
                    if (!prepare(route)) {
                        if (route == InternetRoute.WSS) throw IOException("WSS route preparation failed")
                        signaling.send(RouteMessage(RouteMessage.Type.NACK, route)); disableDirect(); continue
                    }
                    signaling.send(RouteMessage(RouteMessage.Type.ACK, route))
                    // waitFor does not skip stray messages, so a late CANDIDATE here fails the
                    // check.
                    var next = waitFor(controlTimeoutMillis)
                    if (next.type == RouteMessage.Type.ABORT && route == InternetRoute.P2P) { discardPrepared(); disableDirect(); continue }
                    check(next.type == RouteMessage.Type.LOCK && next.route == route)
                    if (route == InternetRoute.P2P && direct?.isOpen() != true) {
                        signaling.send(RouteMessage(RouteMessage.Type.NACK, route)); discardPrepared(); disableDirect(); continue
                    }
                    signaling.send(RouteMessage(RouteMessage.Type.LOCKED, route))
                    next = waitFor(controlTimeoutMillis)
                    if (next.type == RouteMessage.Type.ABORT && route == InternetRoute.P2P) { discardPrepared(); disableDirect(); continue }
                    check(next.type == RouteMessage.Type.GO && next.route == route)
                    // After GO the coordinator has already activated, so a closed channel here is
                    // an error rather than a NACK.
                    if (route == InternetRoute.P2P && direct?.isOpen() != true) throw IOException("Selected direct route closed before transfer")
                    lock.lock(route); return route
                }
                else -> throw IOException("Unexpected route signaling message")
            }
            if (direct?.hasFailed == true) disableDirect()
        }
        throw IOException("Route selection timed out")
    }

    private fun sendLocalCandidates() {
        val current = direct ?: return
        // Sends at most 64 candidates per call; the inner return leaves the method once the queue
        // is empty, and a send failure drops the direct attempt.
        try { repeat(64) { signaling.send(RouteMessage(RouteMessage.Type.CANDIDATE, candidate = current.pollCandidate() ?: return) ) } }
        catch (_: Exception) { disableDirect() }
    }

    private fun sendReadiness() {
        // Only side B reports readiness; the coordinator learns it through READY and FAILED
        // messages.
        if (side != RelayCredentials.Side.B) return
        if (direct?.hasFailed == true) disableDirect()
        if (direct == null && !failureSent && offerReceived) { signaling.send(RouteMessage(RouteMessage.Type.FAILED)); failureSent = true }
        else if (direct?.isOpen() == true && !readySent) { signaling.send(RouteMessage(RouteMessage.Type.READY)); readySent = true }
    }

    /**
     * Errors from direct-connection steps drop the direct attempt instead of propagating, so
     * negotiation continues toward WSS.
     */
    private fun attempt(block: () -> Unit) = try { block() } catch (_: Exception) { disableDirect() }
    private fun disableDirect() { direct?.close(); direct = null }

    /**
     * Returns the first message of any type; callers check the type themselves.
     */
    private fun waitFor(timeoutMillis: Long): RouteMessage {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (System.nanoTime() < deadline) signaling.poll(POLL_MS)?.let { return it }
        throw IOException("Route control timed out")
    }

    // Late direct-connection signaling is skipped while waiting for a selection reply.
    private fun waitForSelectionReply(timeoutMillis: Long): RouteMessage {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (System.nanoTime() < deadline) {
            val message = signaling.poll(POLL_MS) ?: continue
            // Any type outside this set, including OFFER, is returned and then fails the caller's
            // ACK/NACK/LOCKED check.
            if (message.type !in setOf(RouteMessage.Type.CANDIDATE, RouteMessage.Type.READY, RouteMessage.Type.FAILED, RouteMessage.Type.ANSWER)) return message
        }
        throw IOException("Route selection timed out")
    }

    private companion object {
        /**
         * Deadlines are checked only between polls, so a wait can overrun its timeout by up to one
         * poll interval.
         */
        const val POLL_MS = 50L
    }
}
