package com.selvenia.swiftdrop.lan

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Tests FastLanChannel's handshake over loopback TCP and its record layer over byte arrays.
 * handshake runs the server end on another thread and the client end on the test thread, because
 * each blocks on the other, and returns both Results so a test can check that both sides fail and
 * why. The record tests seal blocks with RecordOutput, one record per flushed block, and open them
 * with RecordInput, expecting any change of bytes, order, key or binding to fail. Sockets from
 * every handshake are closed after each test.
 */
class FastLanChannelTest {
    /**
     * signWith defaults to the end's own private key; a different key makes its signature not
     * match the public key it presents.
     */
    private class End(
        val id: String,
        val name: String,
        val keys: KeyPair = keyPair(),
        val signWith: PrivateKey = keys.private,
        val probe: Boolean = false,
    )

    private val sockets = mutableListOf<Socket>()

    @After fun closeSockets() = sockets.forEach { it.close() }

    /** Both ends of FastLanChannel.connect over loopback TCP; a failing end closes its socket, as the app does. */
    private fun handshake(client: End, server: End): Pair<Result<FastLanChannel>, Result<FastLanChannel>> =
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            val clientSocket = Socket(listener.inetAddress, listener.localPort)
            val serverSocket = listener.accept()
            // A 10-second read timeout makes a stalled handshake fail instead of hanging the test.
            listOf(clientSocket, serverSocket).forEach { it.soTimeout = 10_000; sockets += it }
            val serverEnd = CompletableFuture.supplyAsync { connect(serverSocket, server, client = false) }
            // The server result is awaited for at most 20 seconds.
            connect(clientSocket, client, client = true) to serverEnd.get(20, SECONDS)
        }

    private fun connect(socket: Socket, end: End, client: Boolean) = runCatching {
        try {
            FastLanChannel.connect(
                socket.getInputStream(), socket.getOutputStream(), client, end.id, end.name,
                end.keys.public.encoded, sign(end.signWith), end.probe,
            )
        } catch (error: Exception) {
            // Closing the socket ends the other side's blocked read, so it fails at once rather
            // than at the read timeout.
            socket.close()
            throw error
        }
    }

    @Test fun handshakeAuthenticatesBothEndsAndCarriesDataBothWays() {
        val alice = End("id-alice", "Alice")
        val bob = End("id-bob", "Bob")
        val (clientResult, serverResult) = handshake(alice, bob)
        val client = clientResult.getOrThrow()
        val server = serverResult.getOrThrow()
        // fingerprint is the lowercase hex SHA-256 of the peer's encoded public key, and each end
        // sees the other's id and name.
        assertEquals(listOf("id-bob", "Bob", sha256Hex(bob.keys.public.encoded)), listOf(client.peerId, client.peerName, client.fingerprint))
        assertEquals(listOf("id-alice", "Alice", sha256Hex(alice.keys.public.encoded)), listOf(server.peerId, server.peerName, server.fingerprint))
        // Both ends derive the same verification code.
        assertEquals(client.verificationCode, server.verificationCode)
        assertFalse(server.isProbe)

        val payload = Random(4).nextBytes(700_000)
        // The write runs on its own thread, because 700,000 bytes can fill the socket buffers
        // before anyone reads.
        val writing = CompletableFuture.runAsync { client.output.write(payload); client.output.flush() }
        assertArrayEquals(payload, ByteArray(payload.size).also(server.input::readFully))
        writing.get(10, SECONDS)
        server.output.writeUTF("svar"); server.output.flush()
        assertEquals("svar", client.input.readUTF())

        // A probe flag set by the client is seen by the server.
        assertTrue(handshake(End("id-alice", "Alice", probe = true), bob).second.getOrThrow().isProbe)
    }

    @Test fun handshakeFailsOnAForgedSignatureOrABadHello() {
        val bob = End("id-bob", "Bob")
        // Cases: a client or a server signing with an unrelated key, a client key on P-384, and an
        // id of 65 ö characters, which is 130 bytes in UTF-8.
        listOf(
            Triple(End("id-eve", "Eve", signWith = keyPair().private), bob, "Ogiltig enhetssignatur"),
            Triple(bob, End("id-eve", "Eve", signWith = keyPair().private), "Ogiltig enhetssignatur"),
            Triple(End("id-eve", "Eve", keys = keyPair("secp384r1")), bob, "Endast P-256 stöds"),
            Triple(End("ö".repeat(65), "Eve"), bob, "Ogiltig enhetsidentitet"),
        ).forEach { (client, server, message) ->
            val (clientResult, serverResult) = handshake(client, server)
            // Each case must fail on both sides.
            assertTrue(clientResult.isFailure && serverResult.isFailure)
            // The expected message only needs to appear on one side.
            assertTrue(message, message in listOf(clientResult, serverResult).map { it.exceptionOrNull()?.message })
        }
    }

    /**
     * Fixed key, prefix and binding, shared by seal and open unless a test passes others.
     */
    private val key = ByteArray(32) { it.toByte() }
    private val prefix = byteArrayOf(1, 2, 3, 4)
    private val binding = ByteArray(32) { 7 }

    private fun seal(vararg blocks: ByteArray): ByteArray = ByteArrayOutputStream().also { wire ->
        val records = RecordOutput(DataOutputStream(wire), key, prefix, binding)
        // Flushing after each block makes each block its own record.
        blocks.forEach { records.write(it); records.flush() }
    }.toByteArray()

    private fun open(wire: ByteArray, size: Int, key: ByteArray = this.key, binding: ByteArray = this.binding): ByteArray {
        val records = RecordInput(DataInputStream(ByteArrayInputStream(wire)), key, prefix, binding)
        // readFully reads exactly size bytes, so a test can open only the first record.
        return ByteArray(size).also(DataInputStream(records)::readFully)
    }

    @Test fun recordsOpenOnlyUnalteredInOrderWithTheSameKeys() {
        // 5000 records cross the change of traffic key after 4096.
        val blocks = Array(5_000) { byteArrayOf(it.toByte()) }
        // reduce joins the 5,000 single bytes in order, and they must come back the same.
        assertArrayEquals(blocks.reduce(ByteArray::plus), open(seal(*blocks), blocks.size))

        val first = "hej du".toByteArray()
        val second = "ha det".toByteArray()
        val wire = seal(first, second)
        // Both records are six plaintext bytes, so half the wire is one record.
        val record = wire.size / 2 // two records of equal length
        // Alterations: the byte at offset 10 raised by one, the byte at offset 3 lowered by one,
        // the two records swapped, and the first record dropped.
        val altered = listOf(
            wire.copyOf().also { it[10] = (it[10] + 1).toByte() },
            wire.copyOf().also { it[3] = (it[3] - 1).toByte() },
            wire.copyOfRange(record, wire.size) + wire.copyOfRange(0, record),
            wire.copyOfRange(record, wire.size),
        )
        // Each altered wire must fail even though only the first record's bytes are read.
        altered.forEach { assertFails { open(it, first.size) } }
        // Changing one byte of the key must also fail.
        assertFails { open(wire, first.size, key = key.copyOf().also { it[0] = 9 }) }
        // So must a binding other than the one used to seal.
        assertFails { open(wire, first.size, binding = ByteArray(32)) }
        // The unaltered wire opens to both blocks in order.
        assertArrayEquals(first + second, open(wire, first.size + second.size))
    }

    private fun assertFails(block: () -> Unit) {
        // Any exception counts as failing to open.
        val failed = runCatching(block).isFailure
        assertTrue("opened an altered record", failed)
    }

    private companion object {
        /**
         * The curve defaults to secp256r1; tests pass secp384r1 to get a key of the wrong size.
         */
        fun keyPair(curve: String = "secp256r1"): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()

        /**
         * Returns a function that signs its input with SHA256withECDSA under the given key.
         */
        fun sign(key: PrivateKey): (ByteArray) -> ByteArray = { data ->
            Signature.getInstance("SHA256withECDSA").run { initSign(key); update(data); sign() }
        }

        /**
         * Two lowercase hex digits per byte, with no separator.
         */
        fun sha256Hex(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
