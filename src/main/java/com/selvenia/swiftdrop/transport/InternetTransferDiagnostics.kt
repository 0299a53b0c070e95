/*
 * Collects timings and counters for one transfer connection in atomic fields, so several threads
 * can record into the same instance without locking. Byte, frame and wait totals go into one map
 * built from fixed key lists, and calls naming an unknown key are ignored. Payload start and
 * completion are logged once each. The terminal state string is overwritten by each closeCode,
 * markFailure, markCancelled or markComplete call, and close() replaces it only while it is still
 * "open", then shuts the reporter and calls report().
 */
package com.selvenia.swiftdrop.transport

import android.util.Log
import java.io.Closeable
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class InternetTransferDiagnostics(role: String) : Closeable {
    /**
     * Shared counter across all instances, so ids are 1, 2, 3 and so on in creation order.
     */
    private val id = nextId.incrementAndGet()
    private val role = role.take(24)
    private val startNanos = System.nanoTime()
    private val payloadStartNanos = AtomicLong()
    private val readyNanos = AtomicLong()
    private val firstByteNanos = AtomicLong()
    private val lastByteNanos = AtomicLong()
    /**
     * Built once from KEYS and never extended, so getValue on any listed key cannot throw.
     */
    private val counters = KEYS.associateWith { AtomicLong() }
    private val queueNow = AtomicLong()
    private val queuePeak = AtomicLong()
    private val inboundQueueNow = AtomicLong()
    private val inboundQueuePeak = AtomicLong()
    @Volatile private var terminal = "open"
    private val reporter: ScheduledExecutorService? = null

    fun markPayloadStart() {
        // The compareAndSet from 0 lets only the first call record the time and write the log
        // line; later calls do nothing.
        if (payloadStartNanos.compareAndSet(0L, System.nanoTime())) {
            Log.i("SwiftDropPayload", "id=$id role=$role payload=start")
        }
    }

    fun markReady() {
        readyNanos.compareAndSet(0L, System.nanoTime())
    }

    fun add(key: String, bytes: Long, frameKey: String? = null) {
        // A frame key is only counted when paired with a valid byte key. A zero byte count still
        // bumps the frame, e.g. add("tls_out_bytes", 0, "tls_out_frames") adds one frame but
        // touches no timestamps.
        if (key !in BYTE_KEYS) return
        if (bytes > 0L) {
            val now = System.nanoTime()
            // First-byte time is fixed on the first positive call, while last-byte time moves on
            // every one.
            firstByteNanos.compareAndSet(0L, now)
            lastByteNanos.set(now)
            counters.getValue(key).addAndGet(bytes)
        }
        if (frameKey != null && frameKey in FRAME_KEYS) {
            counters.getValue(frameKey).incrementAndGet()
        }
    }

    fun sampleQueue(bytes: Long) {
        queueNow.set(bytes)
        // Running maximum: samples 5, 12, 3 leave queueNow at 3 and queuePeak at 12.
        queuePeak.accumulateAndGet(bytes, ::maxOf)
    }

    fun sampleInboundQueue(frames: Long) {
        inboundQueueNow.set(frames)
        inboundQueuePeak.accumulateAndGet(frames, ::maxOf)
    }

    fun addWait(key: String, nanos: Long, waits: Long) {
        // A call with no waits is dropped along with its nanos.
        if (key !in WAIT_KEYS || waits <= 0) return
        // Converted per call with truncation: 1_500_000 ns adds 1 ms, and 900_000 ns adds 0.
        counters.getValue(key).addAndGet(TimeUnit.NANOSECONDS.toMillis(nanos))
        counters.getValue("${key}_count").addAndGet(waits)
    }

    fun closeCode(code: Int) {
        terminal = "close_$code"
    }

    fun markFailure(error: Throwable) {
        terminal = "failure_${error.javaClass.simpleName.take(40)}"
    }

    fun markCancelled() {
        terminal = "cancelled"
    }

    fun markComplete() {
        terminal = "complete"
        // Bytes and elapsed time are logged only if markPayloadStart ran; the total sums app bytes
        // in both directions.
        val started = payloadStartNanos.get()
        if (started != 0L) {
            val elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
            val bytes = counters.getValue("app_out_bytes").get() + counters.getValue("app_in_bytes").get()
            android.util.Log.i(
                "SwiftDropPayload",
                "id=$id role=$role payload=complete bytes=$bytes elapsed_ms=$elapsed",
            )
        }
    }

    override fun close() {
        if (terminal == "open") terminal = "closed"
        reporter?.shutdownNow()
        report()
    }

    private fun elapsed(value: Long): Long = TimeUnit.NANOSECONDS.toMillis(value - startNanos)

    /**
     * Yields -1 for a timestamp that was never set, rather than a large negative offset from
     * startNanos.
     */
    private fun elapsedOrMissing(value: Long): Long = if (value == 0L) -1L else elapsed(value)

    private fun report() {}

    private companion object {
        const val TAG = "SwiftDropNetDiag"
        val nextId = AtomicLong()
        val BYTE_KEYS = listOf(
            "app_out_bytes", "app_in_bytes", "tls_out_bytes",
            "ws_queued_bytes", "ws_in_bytes", "tls_in_bytes",
        )
        val FRAME_KEYS = listOf(
            "tls_out_frames", "ws_queued_frames", "ws_in_frames", "tls_in_frames",
        )
        val KEYS = BYTE_KEYS + FRAME_KEYS + listOf(
            "inbound_wait_ms", "inbound_wait_ms_count",
            "outbound_queue_wait_ms", "outbound_queue_wait_ms_count",
        )
        val WAIT_KEYS = setOf("inbound_wait_ms", "outbound_queue_wait_ms")
    }
}
