/*
 * Tests the route control channel and the route choice made over it. RouteSignalChannel reads
 * length-prefixed JSON frames from a loopback socket pair. InternetRouteNegotiator runs on both
 * sides, with a fake DirectAttempt and recording prepare and activate hooks, to pick P2P or WSS.
 * Scripted peers send what a correct negotiator never would. The last test carries real bytes
 * through two WebRtcPeerAttempt bridges. negotiate runs side B on the pool thread and side A on
 * the test thread, so both block on the same socket at once.
 */
package com.selvenia.swiftdrop.transport

import com.selvenia.swiftdrop.transport.InternetRoute.P2P
import com.selvenia.swiftdrop.transport.InternetRoute.WSS
import com.selvenia.swiftdrop.transport.P2pResult.FAILED
import com.selvenia.swiftdrop.transport.P2pResult.TIMEOUT
import com.selvenia.swiftdrop.transport.RelayCredentials.Side.A
import com.selvenia.swiftdrop.transport.RelayCredentials.Side.B
import com.selvenia.swiftdrop.transport.RouteMessage.Type
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The route control channel's framing and the route choice both peers make over it. */
@RunWith(RobolectricTestRunner::class)
class RouteNegotiationTest {
    /**
     * Sockets are closed after each test; shutdownNow interrupts any negotiator still running on
     * the pool.
     */
    private val sockets = mutableListOf<Socket>()
    private val pool = Executors.newCachedThreadPool()

    @After fun close() {
        pool.shutdownNow()
        sockets.forEach { runCatching { it.close() } }
    }

    /**
     * The listener is bound to loopback with a backlog of one and closed as soon as it has
     * accepted the single client; the pair returned is the client socket and the accepted socket.
     */
    private fun socketPair(): Pair<Socket, Socket> = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        (Socket(InetAddress.getLoopbackAddress(), server.localPort) to server.accept()).also { sockets += it.toList() }
    }

    /**
     * Writes one frame: a four-byte big-endian length, then the UTF-8 JSON, flushed at once.
     */
    private fun DataOutputStream.frame(json: String) = json.toByteArray().let { writeInt(it.size); write(it); flush() }

    @Test fun aBadFrameEndsTheChannelAfterQueuedMessagesAndAnOversizedOneIsNeverSent() {
        val bad = listOf<DataOutputStream.() -> Unit>(
            { writeInt(71_681) },
            { frame("""{"v":2,"type":"ready"}""") },
            { frame("""{"v":1,"type":"teleport"}""") },
            { frame("""{"v":1,"type":"candidate","candidate":"c","sdp_mid":"0","sdp_mline_index":32}""") },
        )
        bad.forEachIndexed { case, write ->
            val (mine, peer) = socketPair()
            val channel = RouteSignalChannel(mine, A)
            // A valid READY frame goes first, so the test can show that queued messages still
            // arrive before the bad frame ends the channel.
            DataOutputStream(peer.getOutputStream()).run { frame("""{"v":1,"type":"ready"}"""); write() }
            assertEquals(RouteMessage(Type.READY), channel.poll(2_000))
            // After the bad frame both directions fail: poll throws and send throws.
            assertThrows("case $case", IOException::class.java) { channel.poll(300) }
            assertThrows("case $case", IOException::class.java) { channel.send(RouteMessage(Type.READY)) }
        }
        // The reader's size cap holds for sending too: an oversized message is refused before a byte is written.
        val (mine, peer) = socketPair()
        // The 72,000-character SDP is over the size limit, so send refuses it before writing.
        assertThrows(IllegalArgumentException::class.java) { RouteSignalChannel(mine, B).send(RouteMessage(Type.OFFER, sdp = "x".repeat(72_000))) }
        // Not a byte reached the peer.
        assertEquals(0, peer.getInputStream().available())
    }

    @Test fun sideAHoldsItsReaderAfterLockedAndSideBStopsAfterGoLeavingLaterBytesOnTheSocket() {
        val (a, toA) = socketPair()
        val sideA = RouteSignalChannel(a, A)
        val peerOfA = RouteSignalChannel(toA, B)
        // ABORT is already on the wire behind LOCKED.
        peerOfA.send(RouteMessage(Type.LOCKED, P2P))
        peerOfA.send(RouteMessage(Type.ABORT, P2P))
        assertEquals(Type.LOCKED, sideA.poll(2_000)?.type)
        // Side A stops reading after LOCKED even though ABORT is waiting, and resumes only after
        // continueControl.
        assertNull(sideA.poll(300))
        sideA.continueControl()
        assertEquals(Type.ABORT, sideA.poll(2_000)?.type)
        peerOfA.send(RouteMessage(Type.LOCKED, WSS))
        assertEquals(Type.LOCKED, sideA.poll(2_000)?.type)
        // After finishControl the channel reads nothing more.
        sideA.finishControl()
        // These raw bytes are not parsed as a frame and stay on the socket for whatever reads it
        // next.
        toA.getOutputStream().write("tls".toByteArray())
        assertNull(sideA.poll(300))
        assertEquals("tls", String(a.getInputStream().readNBytes(3)))

        val (b, toB) = socketPair()
        val sideB = RouteSignalChannel(b, B)
        // Side B stops by itself after GO, with no call, and leaves the following bytes unread.
        RouteSignalChannel(toB, A).send(RouteMessage(Type.GO, WSS))
        toB.getOutputStream().write("tls".toByteArray())
        assertEquals(Type.GO, sideB.poll(2_000)?.type)
        assertNull(sideB.poll(300))
        assertEquals("tls", String(b.getInputStream().readNBytes(3)))
    }

    /**
     * opens decides whether receiving an offer or an answer connects the fake. fails makes
     * hasFailed true from the start. A candidate, if given, is handed out once as the local
     * candidate.
     */
    private class Direct(private val opens: Boolean = true, private val fails: Boolean = false, candidate: RouteCandidate? = null) : DirectAttempt {
        private val local = ConcurrentLinkedQueue(listOfNotNull(candidate))
        val remote = CopyOnWriteArrayList<RouteCandidate>()
        @Volatile private var connected = false
        @Volatile var closed = false
        override fun createOffer() = "offer"
        /**
         * Answers any offer with "answer"; opens decides whether that connects.
         */
        override fun receiveOffer(offer: String) = "answer".also { connected = opens }
        override fun receiveAnswer(answer: String) { connected = opens }
        override fun addCandidate(candidate: RouteCandidate) { remote += candidate }
        override fun pollCandidate(): RouteCandidate? = local.poll()
        override val hasFailed get() = fails || closed
        override fun isOpen() = connected && !closed
        override fun close() { closed = true }
    }

    /**
     * prepare records each route and succeeds only for routes in preparable. activate records its
     * route and always succeeds. discarded counts calls to discardPrepared.
     */
    private class Peer(val side: RelayCredentials.Side, val direct: Direct?, val preparable: Set<InternetRoute> = setOf(P2P, WSS)) {
        val prepared = CopyOnWriteArrayList<InternetRoute>()
        val activated = CopyOnWriteArrayList<InternetRoute>()
        @Volatile var discarded = 0
        fun negotiator(signaling: RouteSignaling, controlTimeoutMillis: Long = 3_000) = InternetRouteNegotiator(
            side, signaling, direct, prepare = { prepared += it; it in preparable }, activate = { activated += it; true },
            discardPrepared = { discarded++ }, p2pTimeoutMillis = 1_000, controlTimeoutMillis = controlTimeoutMillis,
        )
    }

    /** Both negotiators over a real control socket; each side's route and P2P result. */
    private fun negotiate(a: Peer, b: Peer): List<Pair<InternetRoute, P2pResult?>> {
        val (sa, sb) = socketPair()
        val sideA = a.negotiator(RouteSignalChannel(sa, A))
        val sideB = b.negotiator(RouteSignalChannel(sb, B))
        // B is started on the pool first, so both sides run concurrently over the socket pair; B's
        // result is awaited for up to 10 s.
        val routeB = pool.submit<InternetRoute> { sideB.negotiate() }
        val routeA = sideA.negotiate()
        return listOf(routeA to sideA.p2pResult, routeB.get(10, TimeUnit.SECONDS) to sideB.p2pResult)
    }

    @Test fun bothSidesLockTheDirectRouteOnceItIsOpenOnBoth() {
        val a = Peer(A, Direct(candidate = RouteCandidate("0", 0, "candidate:a")))
        val b = Peer(B, Direct())
        // When P2P is used on both sides, p2pResult stays null.
        assertEquals(listOf(P2P to null, P2P to null), negotiate(a, b))
        // A's single local candidate reached B's remote list.
        assertEquals(listOf(RouteCandidate("0", 0, "candidate:a")), b.direct!!.remote)
        assertEquals(listOf(P2P), a.activated)
        // The direct attempts stay open because the chosen route uses them.
        assertTrue(!a.direct!!.closed && !b.direct!!.closed)
    }

    @Test fun bothSidesFallBackToTheRelayWhenTheDirectRouteCannotBeUsed() {
        val failedOnBoth = listOf(WSS to FAILED, WSS to FAILED)
        // One failing direct attempt, or a missing one, puts both sides on WSS with FAILED.
        assertEquals(failedOnBoth, negotiate(Peer(A, Direct()), Peer(B, Direct(fails = true))))
        assertEquals(failedOnBoth, negotiate(Peer(A, null), Peer(B, Direct())))
        // Neither side ever connects, so both give up after the 1 s P2P timeout with TIMEOUT.
        assertEquals(listOf(WSS to TIMEOUT, WSS to TIMEOUT), negotiate(Peer(A, Direct(opens = false)), Peer(B, Direct(opens = false))))
        val a = Peer(A, Direct(), preparable = setOf(WSS))
        assertEquals(failedOnBoth, negotiate(a, Peer(B, Direct())))
        // A cannot prepare P2P, so it discards once, closes its direct attempt and activates WSS.
        assertTrue(a.discarded == 1 && a.direct!!.closed && a.activated == listOf(WSS))
        val b = Peer(B, Direct(), preparable = setOf(WSS))
        assertEquals(failedOnBoth, negotiate(Peer(A, Direct()), b))
        // B tried to prepare P2P first, then WSS.
        assertEquals(listOf(P2P, WSS), b.prepared)
    }

    /** A peer that answers from a script, for what a well-behaved negotiator never sends. */
    private class Script(vararg replies: RouteMessage) : RouteSignaling {
        val sent = CopyOnWriteArrayList<RouteMessage>()
        private val replies = ArrayDeque(replies.toList())
        override fun send(message: RouteMessage) { sent += message }
        /**
         * Returns the scripted replies in order. Once they run out it sleeps the full timeout and
         * returns null, like a silent peer.
         */
        override fun poll(timeoutMillis: Long): RouteMessage? = replies.removeFirstOrNull() ?: null.also { Thread.sleep(timeoutMillis) }
        override fun close() = Unit
    }

    @Test fun anOtherP2pVersionSkipsTheDirectAttemptAndABrokenPeerEndsTheNegotiation() {
        val direct = Direct()
        // HELLO with p2pVersion 2, then ACK and LOCKED for WSS.
        val script = Script(RouteMessage(Type.HELLO, p2pVersion = 2), RouteMessage(Type.ACK, WSS), RouteMessage(Type.LOCKED, WSS))
        assertEquals(WSS, Peer(A, direct).negotiator(script).negotiate())
        // The version mismatch means no OFFER is sent, and the direct attempt is closed.
        assertTrue(direct.closed && script.sent.none { it.type == Type.OFFER })
        // A reports the skipped direct attempt as FAILED when it selects WSS.
        assertTrue(RouteMessage(Type.SELECT, WSS, result = FAILED) in script.sent)

        val hello = RouteMessage(Type.HELLO)
        // GO for P2P arriving at side A right after HELLO ends the negotiation with IOException.
        assertThrows(IOException::class.java) { Peer(A, Direct()).negotiator(Script(hello, RouteMessage(Type.GO, P2P))).negotiate() }
        // With no direct attempt and no preparable route, A fails with IOException.
        assertThrows(IOException::class.java) { Peer(A, null, preparable = emptySet()).negotiator(Script(hello)).negotiate() }
        // An ACK for P2P when A has no direct attempt throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Peer(A, null).negotiator(Script(hello, RouteMessage(Type.ACK, P2P))).negotiate() }
        // Side B fails on a SELECT that names no route.
        assertThrows(IOException::class.java) { Peer(B, Direct()).negotiator(Script(hello, RouteMessage(Type.SELECT))).negotiate() }
        // A peer that stays silent past the 300 ms control timeout ends the negotiation with
        // IOException.
        assertThrows(IOException::class.java) { Peer(A, Direct()).negotiator(Script(), controlTimeoutMillis = 300).negotiate() }
    }

    @Test fun theDirectRouteDeliversAllThePeerSentBeforeItClosedTheChannel() {
        val app = RuntimeEnvironment.getApplication()
        val peer = WebRtcPeerAttempt(app, A)
        val me = WebRtcPeerAttempt(app, B)
        // The offer and answer pass between the two attempts directly in this process.
        peer.receiveAnswer(me.receiveOffer(peer.createOffer()))
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        // check throws once the 10 s deadline passes, which ends the busy wait.
        while (!peer.isOpen() || !me.isOpen()) check(System.nanoTime() < deadline) { "direct channel not open" }.also { Thread.sleep(10) }
        val (peerApp, peerEnd) = socketPair()
        // Each bridge joins one end of a socket pair to its attempt's direct channel.
        val peerBridge = peer.bridge(peerEnd)
        // This side's app reads only once the peer has closed, through a small send buffer, so frames wait in the bridge.
        val (myApp, myEnd) = socketPair()
        // A small send buffer makes the data back up inside the receiving bridge.
        myEnd.sendBufferSize = 4_096
        me.bridge(myEnd)
        val sent = Random(5).nextBytes(400_000)
        // The peer's app writes 400,000 bytes, then shuts down its output side.
        peerApp.getOutputStream().write(sent)
        peerApp.shutdownOutput()
        // Waits, against the same deadline, until the peer's bridge reports it has sent every
        // byte, then closes that bridge.
        while (peerBridge.snapshot().outboundBytes < sent.size) check(System.nanoTime() < deadline) { "peer did not send" }.also { Thread.sleep(10) }
        peerBridge.close()
        // A 10 s read timeout turns lost data into a failure instead of a hang.
        myApp.soTimeout = 10_000
        // readAllBytes returns only at end of stream, so this checks that the peer's close arrives
        // after all of its data.
        assertArrayEquals(sent, myApp.getInputStream().readAllBytes())
        peer.close()
        me.close()
    }
}
