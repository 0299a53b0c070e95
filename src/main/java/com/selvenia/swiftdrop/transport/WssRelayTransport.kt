/*
 * Bridges a connected local TCP socket to a WSS relay as a raw byte stream. connectInternal opens
 * the WebSocket, the listener sends credentials and waits for a "READY" text message, and then two
 * worker threads start copying data. One worker moves queued inbound binary frames to the socket,
 * and the other reads the socket and sends binary frames. Both directions apply backpressure:
 * inbound through a bounded queue and outbound by polling OkHttp's queue size. Any failure or
 * close ends in finish, which releases every latch and closes the socket, the WebSocket and the
 * workers.
 */
package com.selvenia.swiftdrop.transport

import java.io.Closeable
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * SwiftDrop TLS octet stream over a mandatory-CA-validating WSS connection.
 *
 * Invariant: a WebSocket binary frame is never interpreted as a TLS or SwiftDrop
 * frame boundary. Bytes are forwarded exactly in the receive order to the local
 * [Socket].
 */
class WssRelayTransport private constructor(
    private val localSocket: Socket,
    private val credentials: RelayCredentials,
    private val client: OkHttpClient,
    private val ownsClient: Boolean,
    private val endpoint: String,
) : Closeable {

    /**
     * Only set when this transport built the client, so a caller-supplied client is never closed
     * here.
     */
    private val clientCleanup = if (ownsClient) OwnedHttpClientCleanup(client) else null
    private val state = AtomicReference(State.NEW)
    /**
     * Becomes true only once, in finish; both worker loops, the inbound offer loop and fail check
     * it to stop.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Released on READY and also by finish, so the connect waiter always wakes; the caller must
     * then check state.
     */
    private val ready = CountDownLatch(1)
    private val stopped = CountDownLatch(1)
    private val remoteEof = AtomicBoolean(false)
    /**
     * Released when writeInbound reaches EOF_FRAME, or by finish, so the drain waiter never
     * outlives the transport.
     */
    private val inboundDrained = CountDownLatch(1)
    /**
     * Holds at most 16 frames of at most 64 KiB each, so about 1 MiB of inbound data waits for the
     * socket.
     */
    private val inbound = ArrayBlockingQueue<ByteArray>(INBOUND_FRAMES)
    internal val inboundBackpressureWaits = AtomicInteger()
    internal val diagnostics = InternetTransferDiagnostics("relay-${credentials.side.name}")
    private val workers = Executors.newFixedThreadPool(2, workersThreadFactory)
    @Volatile
    private var failure: IOException? = null
    @Volatile
    private var webSocket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // OkHttp leaves the handshake null on a plain-text connection, so a null value rejects
            // a non-TLS upgrade.
            if (response.handshake == null ||
                !state.compareAndSet(State.NEW, State.AUTH_SENT)
            ) {
                fail("WSS TLS handshake missing or invalid state")
                return
            }
            this@WssRelayTransport.webSocket = webSocket
            // The only text message sent; the relay must answer with exactly "READY" before any
            // binary data is accepted.
            if (!webSocket.send(credentials.authJson())) {
                fail("Could not send relay authentication")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text != "READY" || !state.compareAndSet(State.AUTH_SENT, State.READY)) {
                fail("Unexpected WSS control message")
                return
            }
            diagnostics.markReady()
            try {
                // Workers start only after the READY transition, so no bytes flow in either
                // direction before authentication.
                workers.execute { writeInbound() }
                workers.execute { readOutbound() }
                ready.countDown()
            } catch (_: RejectedExecutionException) {
                fail("Relay closed while becoming ready")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames that arrive before READY or exceed FRAME_BYTES end the transport.
            if (state.get() != State.READY || bytes.size > MAX_FRAME_BYTES) {
                fail("Unexpected or oversized WSS binary frame")
                return
            }
            val data = bytes.toByteArray()
            diagnostics.add("ws_in_bytes", data.size.toLong(), "ws_in_frames")
            try {
                // Blocks the OkHttp reader thread in 100 ms steps until the writer frees space,
                // which stops further frame reads. If the transport finishes while waiting, the
                // loop exits without queueing the frame. Example: two timed-out offers then one
                // that succeeds after 30 ms record about 230 ms over 2 samples.
                var queued = false
                var waitNanos = 0L
                var waitSamples = 0L
                while (!finished.get() && !queued) {
                    diagnostics.sampleInboundQueue(inbound.size.toLong())
                    val start = System.nanoTime()
                    queued = inbound.offer(data, QUEUE_WAIT_MS, TimeUnit.MILLISECONDS)
                    val elapsed = System.nanoTime() - start
                    if (!queued) {
                        waitNanos += elapsed
                        waitSamples++
                    } else if (waitSamples > 0) {
                        waitNanos += elapsed
                    }
                    diagnostics.sampleInboundQueue(inbound.size.toLong())
                    if (!queued) {
                        inboundBackpressureWaits.incrementAndGet()
                    }
                }
                diagnostics.addWait("inbound_wait_ms", waitNanos, waitSamples)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                fail("WSS receive interrupted")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            diagnostics.closeCode(code)
            // Answered with a normal close: the relay's code may be one no endpoint may send,
            // such as 1005 for a close frame without a code.
            webSocket.close(1_000, null)
            // onClosing and onClosed can both run; drainThenFinish queues EOF only once.
            drainThenFinish()
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            diagnostics.closeCode(code)
            drainThenFinish()
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            diagnostics.markFailure(t)
            fail("WSS connection failed", t)
        }
    }

    /**
     * Checks that [localSocket] is connected and [endpoint] uses WSS, then opens the
     * WebSocket connection. READY is awaited by the caller.
     */
    private fun begin() {
        // Checked before any network work, so a bad socket fails without opening a connection.
        if (localSocket.isClosed || !localSocket.isConnected) {
            throw IllegalArgumentException("Local TCP socket must be connected")
        }
        if (!URI(endpoint).scheme.equals("wss", ignoreCase = true)) {
            throw IllegalArgumentException("WSS is required")
        }
        val request = Request.Builder().url(endpoint).build()
        val newWebSocket = client.newWebSocket(request, listener)
        webSocket = newWebSocket
        // Covers a close that raced with newWebSocket: finish may have seen a null webSocket and
        // skipped cancel.
        if (finished.get()) {
            newWebSocket.cancel()
        }
    }

    private fun writeInbound() {
        try {
            val output = localSocket.getOutputStream()
            while (!finished.get()) {
                // A timed poll lets the loop notice finished within about 100 ms instead of
                // blocking forever.
                val data = inbound.poll(QUEUE_WAIT_MS, TimeUnit.MILLISECONDS) ?: continue
                // Compared by identity, so an empty frame from the relay, which is a new empty
                // array, is written rather than treated as EOF.
                if (data === EOF_FRAME) {
                    inboundDrained.countDown()
                    finish()
                    return
                }
                output.write(data)
                diagnostics.add("tls_in_bytes", data.size.toLong(), "tls_in_frames")
            }
        } catch (_: Exception) {
            if (!finished.get()) fail("Local TCP output failed")
        }
    }

    private fun readOutbound() {
        // One reused buffer; each frame is copied out before send because OkHttp queues the frame
        // and sends it later.
        val buffer = ByteArray(FRAME_BYTES)
        try {
            val input = localSocket.getInputStream()
            while (!finished.get()) {
                val length = input.read(buffer)
                if (length < 0) {
                    // Local EOF starts a normal close and ends this worker; the transport stays
                    // open until the relay's close arrives.
                    webSocket?.close(1_000, null)
                    return
                }
                if (length == 0) continue
                diagnostics.add("tls_out_bytes", length.toLong(), "tls_out_frames")
                val socket = webSocket ?: throw IOException("WSS socket unavailable")
                var queueWaitNanos = 0L
                // Waits while more than 1 MiB − 64 KiB (983,040 bytes) is queued, so adding one
                // full frame keeps OkHttp's queue at or below 1 MiB.
                while (!finished.get() &&
                    socket.queueSize() > MAX_OUTBOUND_QUEUE_BYTES - FRAME_BYTES
                ) {
                    diagnostics.sampleQueue(socket.queueSize())
                    val start = System.nanoTime()
                    Thread.sleep(QUEUE_POLL_MS)
                    queueWaitNanos += System.nanoTime() - start
                }
                // Counts one sample per frame that had to wait, however many 10 ms sleeps it took.
                val queueWaitSamples = if (queueWaitNanos > 0L) 1L else 0L
                diagnostics.addWait(
                    "outbound_queue_wait_ms",
                    queueWaitNanos,
                    queueWaitSamples,
                )
                if (finished.get()) return
                val frame = buffer.copyOf(length).toByteString()
                if (!socket.send(frame)) {
                    throw IOException("WSS send rejected")
                }
                diagnostics.add("ws_queued_bytes", length.toLong(), "ws_queued_frames")
                diagnostics.sampleQueue(socket.queueSize())
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (_: Exception) {
            if (!finished.get()) fail("Local TCP input or WSS output failed")
        }
    }

    private fun fail(message: String, cause: Throwable? = null) {
        if (finished.get()) return
        // Stored before close so connectInternal can rethrow the specific cause instead of a
        // generic timeout.
        failure = IOException(message, cause)
        if (cause != null) diagnostics.markFailure(cause)
        close()
    }

    private fun drainThenFinish() {
        // Before READY there are no workers to drain the queue, so the transport ends at once.
        if (state.get() != State.READY) {
            finish()
            return
        }
        if (!remoteEof.compareAndSet(false, true)) return
        try {
            // EOF goes behind any queued data, so bytes already received reach the socket before
            // it is closed. If the queue stays full for 5 s, the remaining data is dropped.
            if (!inbound.offer(EOF_FRAME, CLOSE_DRAIN_MS, TimeUnit.MILLISECONDS)) {
                finish()
                return
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            finish()
            return
        }
        // Wait for the local writer to drain off the WebSocket callback thread.
        try {
            // Runs on the client's dispatcher because waiting here would block the WebSocket
            // callback thread. If the drain succeeds, writeInbound has already called finish.
            client.dispatcher.executorService.execute {
                if (!inboundDrained.await(CLOSE_DRAIN_MS, TimeUnit.MILLISECONDS)) finish()
            }
        } catch (_: RejectedExecutionException) {
            finish()
        }
    }

    private fun finish() {
        // The compare-and-set makes cleanup run once, even when close, fail and drain paths race.
        if (!finished.compareAndSet(false, true)) return
        diagnostics.close()
        state.set(State.CLOSED)
        ready.countDown()
        webSocket?.cancel()
        // Closing the socket unblocks a read in readOutbound, which shutdownNow's interrupt cannot
        // do for socket I/O.
        runCatching { localSocket.close() }
        workers.shutdownNow()
        inboundDrained.countDown()
        clientCleanup?.close()
        // Released last, so awaitStopped sees every earlier cleanup step done.
        stopped.countDown()
    }

    override fun close() {
        finish()
    }

    /**
     * Waits for terminal cleanup of this transport.
     *
     * Returns `true` once the transport has stopped and both bridge workers have
     * terminated, or `false` when either wait exceeds [timeoutMillis].
     */
    suspend fun awaitStopped(timeoutMillis: Long = CLOSE_DRAIN_MS) =
        runInterruptible(Dispatchers.IO) {
            // Each wait may use the full timeout, so the call can take up to twice timeoutMillis.
            stopped.await(timeoutMillis, TimeUnit.MILLISECONDS) &&
                workers.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)
        }

    /**
     * Moves forward only: NEW on creation, AUTH_SENT after open, READY after the relay's reply,
     * and CLOSED from finish at any point.
     */
    private enum class State {
        NEW,
        AUTH_SENT,
        READY,
        CLOSED,
    }

    companion object {
        const val ENDPOINT = "wss://relay.example:8444/relay/ws"
        const val READY_TIMEOUT_MS = 45_000L
        private const val CLOSE_DRAIN_MS = 5_000L
        private const val FRAME_BYTES = 64 * 1024
        private const val MAX_FRAME_BYTES = FRAME_BYTES
        private const val INBOUND_FRAMES = 16
        private const val QUEUE_POLL_MS = 10L
        private const val QUEUE_WAIT_MS = 100L
        private const val MAX_OUTBOUND_QUEUE_BYTES = 1 * 1024 * 1024
        /**
         * An identity marker, never sent or written; only its reference is compared.
         */
        private val EOF_FRAME = ByteArray(0)

        /**
         * Daemon threads, so a stuck bridge worker cannot keep the JVM alive.
         */
        private val workersThreadFactory = java.util.concurrent.ThreadFactory {
                r -> Thread(r, "SwiftDrop-WSS-bridge").apply { isDaemon = true }
        }

        internal suspend fun connectInternal(
            localSocket: Socket,
            credentials: RelayCredentials,
            endpoint: String,
            client: OkHttpClient,
            ownsClient: Boolean = false,
        ): WssRelayTransport {
            val transport = WssRelayTransport(localSocket, credentials, client, ownsClient, endpoint)
            try {
                transport.begin()
                // runInterruptible turns coroutine cancellation, including the withTimeout expiry,
                // into an interrupt of the latch wait.
                val ready = withTimeout(READY_TIMEOUT_MS) {
                    runInterruptible(Dispatchers.IO) {
                        transport.ready.await(READY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    }
                }
                // The latch is also released by finish, so READY state separates success from an
                // early failure.
                if (!ready || transport.state.get() != State.READY) {
                    throw transport.failure ?: IOException("Relay did not become ready")
                }
                return transport
            } catch (error: Throwable) {
                transport.close()
                throw error
            }
        }

        /**
         * Connects the shared TLS octet stream over the mandatory-CA-validating WSS relay.
         *
         * Contract:
         * - Precondition: [localSocket] is a connected TCP socket for this relay session.
         * - Postcondition: returns an active transport, or throws.
         * - Failure: startup is cancelled within [READY_TIMEOUT_MS]; only WSS endpoints are accepted.
         * - Resource behavior: owns its OkHttp client and closes [localSocket] when the transport closes.
         */
        suspend fun connect(
            localSocket: Socket,
            credentials: RelayCredentials,
        ): WssRelayTransport = connectInternal(
            localSocket = localSocket,
            credentials = credentials,
            endpoint = ENDPOINT,
            client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build(),
            ownsClient = true,
        )

    }
}
