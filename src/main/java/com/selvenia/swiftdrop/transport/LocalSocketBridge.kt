/*
 * Copies bytes both ways between two sockets on two daemon threads that start as soon as the
 * object is built. At end of stream a thread half-closes its target's output so the other
 * direction keeps flowing. On any exception the whole bridge closes both sockets, which makes the
 * other thread's blocked read fail and end. awaitStopped waits for both threads under one shared
 * deadline.
 */
package com.selvenia.swiftdrop.transport

import java.io.Closeable
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class LocalSocketBridge(
    private val left: Socket,
    private val right: Socket,
) : Closeable {
    /**
     * Declared before the threads so it is already set when they first read it.
     */
    private val closed = AtomicBoolean(false)
    private val leftToRight = thread(name = "SwiftDrop-WSS-local-out", isDaemon = true) {
        copy(left, right)
    }
    private val rightToLeft = thread(name = "SwiftDrop-WSS-local-in", isDaemon = true) {
        copy(right, left)
    }

    private fun copy(source: Socket, target: Socket) {
        try {
            val input = source.getInputStream()
            val output = target.getOutputStream()
            val buffer = ByteArray(16 * 1024)
            // Checked only between reads; a blocked read ends when close() closes the socket.
            while (!closed.get()) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) output.write(buffer, 0, read)
            }
            // Sends end of stream to the peer while leaving the reverse direction open.
            runCatching { target.shutdownOutput() }
        } catch (e: Exception) {
            close()
        }
    }

    fun awaitStopped(timeoutMillis: Long): Boolean {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        leftToRight.join(timeoutMillis)
        // Gives the second join what is left of the budget: with 1000 ms and 700 ms spent, about
        // 300 ms. The floor of 1 matters because join(0) would wait forever.
        val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            .coerceAtLeast(1L)
        rightToLeft.join(remaining)
        return !leftToRight.isAlive && !rightToLeft.isAlive
    }

    override fun close() {
        // Only the first call closes the sockets; later calls from either thread do nothing.
        if (closed.compareAndSet(false, true)) {
            runCatching { left.close() }
            runCatching { right.close() }
        }
    }
}
