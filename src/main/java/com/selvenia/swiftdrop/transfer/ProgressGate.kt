/*
 * Throttles progress reporting: due() is true on the first call, then only after intervalNanos
 * (default 100 ms) have passed since the last true.
 */
package com.selvenia.swiftdrop.transfer

internal class ProgressGate(
    private val intervalNanos: Long = 100_000_000,
    private val clock: () -> Long = System::nanoTime,
) {
    private var last = Long.MIN_VALUE

    fun due(): Boolean {
        val now = clock()
        if (last == Long.MIN_VALUE || now - last >= intervalNanos) {
            last = now
            return true
        }
        return false
    }
}
