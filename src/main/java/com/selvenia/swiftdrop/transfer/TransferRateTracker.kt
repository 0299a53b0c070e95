/*
 * Computes transfer throughput and time remaining from successive byte-count progress samples.
 * Each call to sample records a timestamped point and trims the history to a sliding window. It
 * then derives speed from the oldest kept point to the current one, and the ETA divides the
 * remaining bytes by that speed.
 */
package com.selvenia.swiftdrop.transfer

import java.util.ArrayDeque
import kotlin.math.ceil

/** Windowed throughput + ETA for transfer progress samples. */
class TransferRateTracker(private val clock: () -> Long = System::nanoTime) {
    private val samples = ArrayDeque<Sample>()

    fun sample(bytes: Long, total: Long?): TransferMetrics {
        val now = clock()
        // Progress or clock going backwards means a restarted transfer; drop the history.
        val last = samples.peekLast()
        if (last != null && (bytes < last.bytes || now < last.time)) {
            samples.clear()
        }
        // Keep only the newest sample for a given timestamp.
        if (samples.peekLast()?.time == now) {
            samples.removeLast()
        }
        samples.addLast(Sample(time = now, bytes = bytes.coerceAtLeast(0L)))

        // At least two samples are kept, and the oldest is dropped only when the next one is
        // already at or past the window edge, so the oldest stays at or just before it.
        while (samples.size > 2 && samples.elementAt(1).time <= now - WINDOW_NANOS) {
            samples.removeFirst()
        }
        while (samples.size > MAX_SAMPLES) {
            samples.removeFirst()
        }

        val oldest = samples.first()
        val elapsedNanos = now - oldest.time
        val speedBytesPerSecond =
            if (elapsedNanos < MIN_RATE_ELAPSED_NANOS) {
                null
            } else {
                val windowBytes = (bytes - oldest.bytes).coerceAtLeast(0L)
                windowBytes * NANOS_PER_SECOND / elapsedNanos
            }

        val remainingBytes = total?.let { (it - bytes).coerceAtLeast(0L) }
        val etaSeconds =
            when {
                // A reached total reports zero seconds even when the speed is null.
                remainingBytes == 0L -> 0L
                remainingBytes == null -> null
                speedBytesPerSecond == null || speedBytesPerSecond <= 0.0 -> null
                else -> ceil(remainingBytes.toDouble() / speedBytesPerSecond).toLong()
            }

        return TransferMetrics(
            bytesPerSecond = speedBytesPerSecond,
            remainingSeconds = etaSeconds,
        )
    }

    private data class Sample(
        val time: Long,
        val bytes: Long,
    )

    private companion object {
        const val NANOS_PER_SECOND = 1_000_000_000.0
        const val WINDOW_NANOS = 4_000_000_000L
        const val MIN_RATE_ELAPSED_NANOS = 500_000_000L
        const val MAX_SAMPLES = 10
    }
}
