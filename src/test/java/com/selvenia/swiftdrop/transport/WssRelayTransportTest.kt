/*
 * Tests WssRelayTransport.connectInternal against a relay that is scripted on the test side.
 * MockWebServer serves TLS with a held certificate for "localhost", and the OkHttpClient is built
 * to trust it. Each test makes a loopback socket pair: one end ("mine") is handed to the
 * transport, and the other ("app") stands in for the local application reading and writing plain
 * bytes. A Relay listener captures the relay's WebSocket and the binary frames it receives, and
 * answers the client's text frames. The last test replaces MockWebServer with a hand-written TLS
 * WebSocket server, so it can send a close frame that has no status code.
 */
package com.selvenia.swiftdrop.transport

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The relay transport against a scripted relay: its authentication, READY, frame limits and close. */
@RunWith(RobolectricTestRunner::class)
class WssRelayTransportTest {
    /**
     * The subject alternative name is "localhost", so the server is bound to that name and the
     * endpoint URL uses it; otherwise OkHttp's hostname check fails.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val relay = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 0 lets the system choose a free port.
        start(InetAddress.getByName("localhost"), 0)
    }
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    private val http = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
    private val endpoint = relay.url("/relay/ws").toString().replaceFirst("https", "wss")
    /**
     * These three values must appear verbatim in the authentication JSON that the first test
     * checks.
     */
    private val credentials = RelayCredentials("session_0123456789abcdef", RelayCredentials.Side.A, "token-0123456789abcdef")
    private val sockets = mutableListOf<Socket>()

    @After fun close() {
        // runCatching keeps one failing close from skipping the remaining sockets and the relay
        // shutdown.
        sockets.forEach { runCatching { it.close() } }
        relay.shutdown()
    }

    /**
     * Backlog 1 is enough for the single connection. The server socket is closed as soon as the
     * connection is accepted, leaving only the two connected ends.
     */
    private fun socketPair(): Pair<Socket, Socket> = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        (Socket(InetAddress.getLoopbackAddress(), server.localPort) to server.accept()).also { sockets += it.toList() }
    }

    /** The relay's side of the next connection: [onText] answers the client's text frames. */
    private class Relay(val onText: (WebSocket, String) -> Unit = { _, _ -> }) : WebSocketListener() {
        // Completes once the upgrade succeeds, so tests can send from the relay side by calling
        // get().
        val socket = CompletableFuture<WebSocket>()
        // Binary frames are handed from OkHttp's reader thread to the test thread; tests poll with
        // a timeout.
        val frames = LinkedBlockingQueue<ByteString>()
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { socket.complete(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) = onText(webSocket, text)
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.put(bytes) }
    }

    /**
     * MockWebServer answers requests in queue order, so serve must be called before the connect it
     * is meant to answer.
     */
    private fun serve(relaySide: Relay) = relaySide.also { relay.enqueue(MockResponse().withWebSocketUpgrade(it)) }

    /**
     * Blocks until connectInternal returns a transport or throws. The refusal test shows that this
     * happens only after READY or a refusal.
     */
    private fun connect(local: Socket, url: String = endpoint) = runBlocking { WssRelayTransport.connectInternal(local, credentials, url, http) }

    @Test fun authenticatesThenCarriesBytesBothWaysInBoundedFramesUntilTheRelayCloses() {
        val auth = CompletableFuture<String>()
        val relaySide = serve(Relay { ws, text -> auth.complete(text); ws.send("READY") })
        val (mine, app) = socketPair()
        val transport = connect(mine)
        // The first text frame must be this JSON, with version 1 and the side written as "A".
        assertEquals("""{"version":1,"session_id":"session_0123456789abcdef","side":"A","token":"token-0123456789abcdef"}""",
            JSONObject(auth.get()).toString())

        // The seed makes the data repeatable. 200,000 bytes must be split into at least 4 frames
        // (200,000 / 65,536 ≈ 3.05).
        val outbound = Random(1).nextBytes(200_000)
        app.getOutputStream().write(outbound)
        val frames = mutableListOf<ByteString>()
        // The !! turns a 5-second poll timeout into a failure instead of a hang.
        while (frames.sumOf { it.size } < outbound.size) frames += relaySide.frames.poll(5, TimeUnit.SECONDS)!!
        assertTrue(frames.all { it.size <= 65_536 })
        assertArrayEquals(outbound, frames.fold(ByteArray(0)) { all, frame -> all + frame.toByteArray() })

        val ws = relaySide.socket.get()
        ws.send(byteArrayOf(1, 2, 3).toByteString())
        ws.send(byteArrayOf(4).toByteString())
        // Both frames must reach the app in order, followed by end of stream. readAllBytes returns
        // only on EOF, so the transport has to close its local side after the relay's close.
        ws.close(1000, null)
        // If the transport never closes its side, the read fails after 5 s instead of blocking
        // forever.
        app.soTimeout = 5_000
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), app.getInputStream().readAllBytes())
        assertTrue(runBlocking { transport.awaitStopped(5_000) })
    }

    /**
     * Refusal cases: a text other than READY, a binary frame before READY, and a close with code
     * 1008. Each one must make connect throw an IOException and close the local socket, so app
     * reads -1.
     */
    @Test fun refusesAnythingButReadyFirstAndFramesOverTheLimit() {
        val refusals = listOf<(WebSocket, String) -> Unit>(
            { ws, _ -> ws.send("WAIT") },
            { ws, _ -> ws.send(byteArrayOf(1).toByteString()) },
            { ws, _ -> ws.close(1008, "bad credentials") },
        )
        refusals.forEachIndexed { case, answer ->
            serve(Relay(answer))
            val (mine, app) = socketPair()
            assertThrows("case $case", IOException::class.java) { connect(mine) }
            app.soTimeout = 5_000
            assertEquals("case $case", -1, app.getInputStream().read())
        }

        val relaySide = serve(Relay { ws, _ -> ws.send("READY") })
        val (mine, app) = socketPair()
        val transport = connect(mine)
        val ws = relaySide.socket.get()
        app.soTimeout = 5_000
        // A frame of exactly 65,536 bytes is delivered in full, while one of 65,537 bytes ends the
        // connection without any of its bytes reaching the app.
        ws.send(ByteArray(65_536).toByteString())
        assertEquals(65_536, app.getInputStream().readNBytes(65_536).size)
        ws.send(ByteArray(65_537).toByteString())
        assertEquals(-1, app.getInputStream().read())
        assertTrue(runBlocking { transport.awaitStopped(5_000) })

        val (unconnected, other) = Socket() to socketPair().first
        // An unconnected socket and a ws URL are both rejected as arguments, before any network
        // use.
        assertThrows(IllegalArgumentException::class.java) { connect(unconnected) }
        assertThrows(IllegalArgumentException::class.java) { connect(other, endpoint.replaceFirst("wss", "ws")) }
    }

    /** A relay written frame by frame: READY, [payload] in binary frames, then a close frame with no code; done once the client closes too. */
    private fun rawRelay(payload: ByteArray): Pair<String, CompletableFuture<Void>> {
        // A TLS server socket with the same certificate, bound to localhost so that the URL on the
        // last line passes the hostname check.
        val server = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext().serverSocketFactory
            .createServerSocket(0, 1, InetAddress.getByName("localhost"))
        val done = CompletableFuture.runAsync {
            server.use { it.accept() }.use { socket ->
                val input = DataInputStream(socket.getInputStream())
                val head = StringBuilder()
                // The HTTP upgrade request is read one byte at a time up to the blank line that
                // ends its headers.
                while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
                val key = Regex("Sec-WebSocket-Key: (\\S+)", RegexOption.IGNORE_CASE).find(head)!!.groupValues[1]
                // This is the WebSocket handshake accept value: base64 of SHA-1 over the client
                // key joined with the protocol's fixed GUID. OkHttp rejects the upgrade if it does
                // not match.
                val accept = "${key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11".encodeUtf8().sha1().base64()
                val out = DataOutputStream(socket.getOutputStream())
                out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
                // 0x81 is FIN plus the text opcode, with an unmasked length of 5, as server frames
                // are unmasked.
                out.write(byteArrayOf(0x81.toByte(), 5) + "READY".toByteArray())
                for (at in payload.indices step 60_000) {
                    val frame = payload.copyOfRange(at, minOf(at + 60_000, payload.size))
                    // 0x82 is FIN plus the binary opcode. Length marker 126 means a 16-bit length
                    // follows; 60,000 fits both that field and the 65,536 limit, so 600,000 bytes
                    // go out as 10 frames.
                    out.write(byteArrayOf(0x82.toByte(), 126)); out.writeShort(frame.size); out.write(frame)
                }
                // 0x88 with length 0 is a close frame that carries no status code.
                out.write(byteArrayOf(0x88.toByte(), 0))
                out.flush()
                do {
                    val opcode = input.read() and 0x0f
                    // Client frames are masked, so the 4-byte mask and the 7-bit length are
                    // skipped. The loop runs until the client's close frame (opcode 8) arrives.
                    input.skipNBytes(4L + (input.read() and 0x7f))
                } while (opcode != 8)
            }
        }
        return "wss://localhost:${server.localPort}/relay/ws" to done
    }

    @Test fun aCloseWithoutACodeStillDeliversEveryQueuedByte() {
        val sent = Random(2).nextBytes(600_000)
        val (url, relayDone) = rawRelay(sent)
        val (mine, app) = socketPair()
        // The app reads only after the close, through a small send buffer, so frames wait in the transport.
        mine.sendBufferSize = 4_096
        val transport = connect(mine, url)
        runCatching { relayDone.get(10, TimeUnit.SECONDS) }
        app.soTimeout = 5_000
        assertArrayEquals(sent, app.getInputStream().readAllBytes())
        assertTrue(runBlocking { transport.awaitStopped(5_000) })
    }
}
