/*
 * Exchanges RouteMessage values over one socket as JSON frames, each a four-byte length followed
 * by UTF-8 bytes. send writes under a lock on the output stream. A daemon reader thread, started
 * at construction, decodes incoming frames into a bounded queue that poll drains, and it stores
 * any error for send and poll to rethrow. Side A's reader pauses after each LOCKED until
 * continueControl or finishControl is called, and side B's reader stops after GO.
 */
package com.selvenia.swiftdrop.transport

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

import org.json.JSONObject

class RouteSignalChannel(
    private val socket: Socket,
    private val side: RelayCredentials.Side
) : RouteSignaling {
    private val input = DataInputStream(socket.getInputStream())
    private val output = DataOutputStream(socket.getOutputStream())
    private val messages = ArrayBlockingQueue<RouteMessage>(MAX_QUEUED_MESSAGES)
    private val failure = AtomicReference<IOException?>()
    private val pauseLock = Object()
    // 0 = waiting for a decision, 1 = keep reading, 2 = stop reading
    private var pauseDecision = 0
    /**
     * Declared after the streams, queue and pause fields so that they are initialized before the
     * thread starts reading.
     */
    private val reader = thread(name = "SwiftDrop-route-control", isDaemon = true) { readMessages() }

    override fun send(message: RouteMessage) {
        val json = JSONObject().put("v", 1).put("type", message.type.name.lowercase())
        message.route?.let { json.put("route", it.name.lowercase()) }
        message.sdp?.let { json.put("sdp", it) }
        message.candidate?.let {
            json.put("candidate", it.value).put("sdp_mid", it.mid).put("sdp_mline_index", it.mline)
        }
        message.result?.let { json.put("result", it.name.lowercase()) }
        // p2p_version is written only for HELLO, the one type whose reader requires it.
        if (message.type == RouteMessage.Type.HELLO) json.put("p2p_version", message.p2pVersion)
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..MAX_MESSAGE_BYTES) { "Oversized route message" }
        synchronized(output) {
            failure.get()?.let { throw it }
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }

    /**
     * Queued messages come first; a stored failure is thrown only after a full timeout with an
     * empty queue, and otherwise the result is null.
     */
    override fun poll(timeoutMillis: Long): RouteMessage? =
        messages.poll(timeoutMillis, TimeUnit.MILLISECONDS) ?: failure.get()?.let { throw it }

    private fun readMessages() {
        try {
            while (true) {
                val length = input.readInt()
                if (length !in 1..MAX_MESSAGE_BYTES) throw IOException("Invalid route message size")
                val bytes = ByteArray(length).also(input::readFully)
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                if (json.getInt("v") != 1) throw IOException("Unsupported route signaling envelope")
                val message = RouteMessage(
                    type = RouteMessage.Type.valueOf(json.getString("type").uppercase()),
                    route = json.takeIf { it.has("route") }?.getString("route")
                        ?.let { InternetRoute.valueOf(it.uppercase()) },
                    candidate = if (json.getString("type").uppercase() == RouteMessage.Type.CANDIDATE.name)
                        RouteCandidate(json.getString("sdp_mid"), json.getInt("sdp_mline_index"), json.getString("candidate"))
                            .also { require(it.mid.length <= 64 && it.mline in 0..31 && it.value.length <= 2048) }
                    else null,
                    sdp = json.takeIf { it.has("sdp") }?.getString("sdp"),
                    p2pVersion = if (json.getString("type").uppercase() == RouteMessage.Type.HELLO.name)
                        json.getInt("p2p_version") else 1,
                    result = json.takeIf { it.has("result") }?.getString("result")?.let { P2pResult.valueOf(it.uppercase()) }
                )
                // Waits up to five seconds for room among the 160 queued messages before ending
                // the reader.
                if (!messages.offer(message, 5L, TimeUnit.SECONDS)) throw IOException("Route queue overflow")
                // The decision may be set before LOCKED arrives; a 1 is consumed and reset to 0,
                // so each later LOCKED waits again.
                if (side == RelayCredentials.Side.A && message.type == RouteMessage.Type.LOCKED) {
                    synchronized(pauseLock) {
                        while (pauseDecision == 0) pauseLock.wait()
                        // Stopping this way sets no failure, so poll then returns null on timeout
                        // rather than throwing.
                        if (pauseDecision == 2) return
                        pauseDecision = 0
                    }
                }
                if (side == RelayCredentials.Side.B && message.type == RouteMessage.Type.GO) return
            }
        } catch (exception: Exception) {
            failure.set(IOException("Route control connection ended", exception))
        }
    }

    override fun continueControl() {
        synchronized(pauseLock) {
            pauseDecision = 1
            pauseLock.notifyAll()
        }
    }

    override fun finishControl() {
        synchronized(pauseLock) {
            pauseDecision = 2
            pauseLock.notifyAll()
        }
    }

    /**
     * Only tells a side A reader to stop at its next LOCKED pause; the socket and streams are left
     * open.
     */
    override fun close() {
        finishControl()
    }

    private companion object {
        const val MAX_MESSAGE_BYTES = 71680
        const val MAX_QUEUED_MESSAGES = 160
    }
}
