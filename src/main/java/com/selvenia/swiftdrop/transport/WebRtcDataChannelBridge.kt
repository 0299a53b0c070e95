/*
 * Bridges a TCP socket and a WebRTC data channel in both directions. A sender thread reads the
 * socket, tags each chunk with a one-byte frame type and sends it over the channel, pacing itself
 * on the channel's buffered amount. The channel observer checks incoming messages and queues them,
 * and a receiver thread drains that queue into the socket. Both threads and the observer share the
 * closed flag and stateLock; the lock serves only as a wake-up signal, and every wait on it also
 * times out after 20 ms. close() may be reached from any of these paths, runs at most once, and
 * counters feed snapshot().
 */
package com.selvenia.swiftdrop.transport

import java.io.Closeable
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.webrtc.DataChannel

class WebRtcDataChannelBridge(
    private val channel: DataChannel,
    private val socket: Socket,
) : Closeable {
    private val closed = AtomicBoolean(false)
    /**
     * Bounded to INBOUND_FRAMES. When it is full, onMessage keeps retrying every 20 ms on the
     * channel's callback thread, so delivery from the peer stalls until the socket side catches
     * up.
     */
    private val inbound = ArrayBlockingQueue<ByteArray>(INBOUND_FRAMES)
    private val stateLock = Object()
    private val inboundBytes = AtomicLong()
    private val outboundBytes = AtomicLong()
    private val inboundFrames = AtomicLong()
    private val outboundFrames = AtomicLong()
    private val inboundPeak = AtomicLong()
    private val outboundPeak = AtomicLong()
    private val backpressureWaits = AtomicLong()
    private val observer = object : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) = synchronized(stateLock) {
            stateLock.notifyAll()
        }
        override fun onStateChange() {
            // Also wakes the socket writer, which ends the bridge once a closed channel's frames
            // are written.
            synchronized(stateLock) {
                stateLock.notifyAll()
            }
        }
        override fun onMessage(buffer: DataChannel.Buffer) {
            // Copies the remaining payload into a fresh array that the queue then holds.
            val data = ByteArray(buffer.data.remaining()).also(buffer.data::get)
            // A text message, an empty message or an unknown tag closes the whole bridge instead
            // of being skipped.
            if (!buffer.binary || data.isEmpty() || data[0] !in byteArrayOf(DATA, EOF)) {
                close()
                return
            }
            // An EOF frame must be the tag byte alone, so a frame such as [EOF, 0] is rejected.
            if (data[0] == EOF && data.size != 1) {
                close()
                return
            }
            try {
                while (!closed.get()) {
                    if (inbound.offer(data)) {
                        // Measured after the offer succeeds, so a queue filled to capacity records
                        // 16.
                        inboundPeak.accumulateAndGet(inbound.size.toLong()) { current, candidate ->
                            maxOf(current, candidate)
                        }
                        inboundFrames.incrementAndGet()
                        // Byte counters exclude the tag byte, so a 5-byte DATA frame adds 4.
                        if (data[0] == DATA) inboundBytes.addAndGet((data.size - 1).toLong())
                        return
                    }
                    backpressureWaits.incrementAndGet()
                    synchronized(stateLock) {
                        stateLock.wait(20)
                    }
                }
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                close()
            }
        }
    }

    init {
        channel.registerObserver(observer)
    }

    /**
     * Property initializers run in order, so both threads start after init has registered the
     * observer. Both are non-daemon and keep the JVM alive until they return.
     */
    private val sender = thread(name = "SwiftDrop-DC-out", start = true, isDaemon = false, block = ::sendFromSocket)
    private val receiver = thread(name = "SwiftDrop-DC-in", start = true, isDaemon = false, block = ::writeToSocket)

    private fun sendFromSocket() {
        val chunk = ByteArray(FRAME_BYTES)
        try {
            val input = socket.getInputStream()
            while (!closed.get()) {
                // A read of zero bytes sends nothing and simply loops.
                val count = input.read(chunk)
                when {
                    count < 0 -> {
                        // The sender thread ends after EOF, but the bridge stays open so the
                        // peer's data can still arrive.
                        sendFrame(byteArrayOf(EOF))
                        return
                    }
                    count > 0 -> sendFrame(byteArrayOf(DATA) + chunk.copyOf(count))
                }
            }
        } catch (_: Exception) {
            if (!closed.get()) close()
        }
    }

    /**
     * wait() releases stateLock, which lets the observer callbacks and close() take it and notify.
     */
    private fun sendFrame(bytes: ByteArray) = synchronized(stateLock) {
        while (!closed.get() && channel.state() != DataChannel.State.OPEN) {
            stateLock.wait(20)
        }
        // With MAX_OUTBOUND_BYTES at 262144, a full 16385-byte frame waits until at most 245759
        // bytes are buffered.
        while (!closed.get() && channel.bufferedAmount() + bytes.size > MAX_OUTBOUND_BYTES) {
            backpressureWaits.incrementAndGet()
            stateLock.wait(20)
        }
        // The exception reaches sendFromSocket's catch, which closes the bridge.
        if (closed.get() || !channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))) {
            throw IllegalStateException("DataChannel closed or send failed")
        }
        // The outbound peak is the channel's buffered byte count right after a send, not a frame
        // count.
        outboundPeak.accumulateAndGet(channel.bufferedAmount()) { current, candidate -> maxOf(current, candidate) }
        outboundFrames.incrementAndGet()
        if (bytes[0] == DATA) outboundBytes.addAndGet((bytes.size - 1).toLong())
    }

    private fun writeToSocket() {
        try {
            val output = socket.getOutputStream()
            while (!closed.get()) {
                val frame = inbound.poll()
                if (frame == null) {
                    // A closed channel delivers nothing more, so the bridge closes only after every
                    // frame it queued, EOF included, has reached the socket.
                    if (channel.state() == DataChannel.State.CLOSED) {
                        close()
                    }
                    synchronized(stateLock) { stateLock.wait(20) }
                    continue
                }
                if (frame[0] == EOF) {
                    // Half-closes the socket so the local side sees end of stream, then waits for
                    // the channel to close.
                    socket.shutdownOutput()
                    continue
                }
                // Skips the tag byte and writes only the payload.
                output.write(frame, 1, frame.size - 1)
            }
        } catch (_: Exception) {
            if (!closed.get()) close()
        }
    }

    data class Stats(
        val inboundBytes: Long,
        val outboundBytes: Long,
        val inboundFrames: Long,
        val outboundFrames: Long,
        val inboundQueuePeakFrames: Long,
        val outboundQueuePeakBytes: Long,
        val backpressureWaits: Long,
    )

    fun snapshot(): Stats = Stats(
        inboundBytes.get(),
        outboundBytes.get(),
        inboundFrames.get(),
        outboundFrames.get(),
        inboundPeak.get(),
        outboundPeak.get(),
        backpressureWaits.get(),
    )

    override fun close() {
        /**
         * compareAndSet lets only the first caller, whether a thread, the observer or the owner,
         * run the shutdown steps.
         */
        if (!closed.compareAndSet(false, true)) return
        /**
         * Closing the socket makes a blocked read or write in either thread throw, so that thread
         * exits.
         */
        runCatching { socket.close() }
        synchronized(stateLock) {
            stateLock.notifyAll()
        }
        runCatching { channel.close() }
    }

    /**
     * Each join waits up to the full timeout, so the call can take about twice timeoutMillis. It
     * returns false while either thread is still alive.
     */
    fun awaitStopped(timeoutMillis: Long = 5_000): Boolean {
        sender.join(timeoutMillis)
        receiver.join(timeoutMillis)
        return !sender.isAlive && !receiver.isAlive
    }

    private companion object {
        // First byte of every frame: DATA carries payload, EOF marks the end of the stream
        const val DATA = 0.toByte()
        const val EOF = 1.toByte()
        /**
         * Socket read size, so a DATA frame is at most this many bytes plus the tag.
         */
        const val FRAME_BYTES = 16 * 1024
        const val INBOUND_FRAMES = 16
        const val MAX_OUTBOUND_BYTES = 256 * 1024
    }
}
