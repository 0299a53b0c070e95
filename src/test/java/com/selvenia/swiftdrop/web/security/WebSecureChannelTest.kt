/*
 * Runs WebSecureChannel.connect between two Party objects over loopback sockets. Each Party has an
 * EC P-256 identity key, a SHA256withECDSA signer and a trust callback that records the verified
 * peer. handshake runs the phone as responder on another thread and the browser as initiator on
 * the caller's thread, then returns both outcomes as Results; WebFileReceiverTest reuses it
 * together with SESSION. The tests cover a matching verification code and peer identity, data with
 * per-record acknowledgements, rejected handshakes, and tampered, replayed or oversized records.
 */
package com.selvenia.swiftdrop.web.security

import java.io.ByteArrayOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Both sides use this session unless handshake is given another phoneSession, which is the
 * mismatch case.
 */
const val SESSION = "web_session_0123456789"

/** One end of a handshake: an identity key, a name, and its answer to the identity question. */
class Party(private val id: String, private val name: String, private val trusts: Boolean = true) {
    private fun newKeys() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val keys = newKeys()
    /**
     * forgeSignatures swaps in an unrelated private key while the original public key is still
     * sent, so the peer's signature check fails.
     */
    var signWith: PrivateKey = keys.private
    /**
     * Completed with the peer the channel passes to the trust callback; tests read its
     * verificationCode, id, name and fingerprint.
     */
    val seen = CompletableFuture<WebSecureChannel.Peer>()
    fun forgeSignatures() { signWith = newKeys().private }

    /**
     * The identity sent is the encoded public key. The first lambda signs whatever bytes the
     * channel gives it, and the trailing lambda returns this party's trust answer.
     */
    fun connect(input: InputStream, output: OutputStream, initiator: Boolean, session: String = SESSION): WebSecureChannel =
        WebSecureChannel.connect(input, output, initiator, session, id, name, keys.public.encoded,
            { Signature.getInstance("SHA256withECDSA").run { initSign(signWith); update(it); sign() } }) { peer -> seen.complete(peer); trusts }
}

private fun loopbackPair(): Pair<Socket, Socket> = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
    Socket(InetAddress.getLoopbackAddress(), server.localPort) to server.accept()
}

/** The browser (initiator) and the phone (responder) shake hands over loopback; each side's outcome. */
fun handshake(
    browser: Party = Party("browser-1", "Webbläsare"),
    phone: Party = Party("phone-1", "PeerHopper"),
    phoneSession: String = SESSION,
    browserWire: (OutputStream) -> OutputStream = { it },
): Pair<Result<WebSecureChannel>, Result<WebSecureChannel>> {
    val (b, p) = loopbackPair()
    // The phone runs on another thread because each side blocks waiting for the other's handshake
    // messages; runCatching turns failures into Results.
    val phoneSide = CompletableFuture.supplyAsync { runCatching { phone.connect(p.getInputStream(), p.getOutputStream(), false, phoneSession) } }
    val browserSide = runCatching { browser.connect(b.getInputStream(), browserWire(b.getOutputStream()), true) }
    // Fails with a timeout after 10 s instead of hanging if the phone never finishes.
    return browserSide to phoneSide.get(10, TimeUnit.SECONDS)
}

class WebSecureChannelTest {
    /** The browser's wire as sent, one entry per write, with a switch that flips a bit of the next ciphertext. */
    private class Tap(private val wire: OutputStream) : FilterOutputStream(wire) {
        val writes = CopyOnWriteArrayList<ByteArray>()
        @Volatile var flip = false
        override fun write(b: ByteArray, off: Int, len: Int) {
            val bytes = b.copyOfRange(off, off + len)
            // Writes of 4 bytes or fewer pass unchanged. While flip is set, every longer write has
            // the low bit of its first byte inverted.
            if (flip && len > 4) bytes[0] = (bytes[0].toInt() xor 1).toByte()
            writes += bytes
            // The copy is written in one call; FilterOutputStream's default would write it one
            // byte at a time. Single-byte writes bypass this override and are not recorded.
            wire.write(bytes)
        }
        /**
         * Writes straight to the wire, neither recorded nor flipped, to inject replayed or
         * invented bytes.
         */
        fun raw(vararg chunks: ByteArray) = chunks.forEach { wire.write(it); wire.flush() }
    }

    @Test fun bothSidesSeeTheSameCodeAndTheVerifiedPeerAndTheResponderAcknowledgesEachRecord() {
        val browser = Party("browser-1", "Webbläsare")
        val phone = Party("phone-1", "PeerHopper")
        val (b, p) = handshake(browser, phone).let { it.first.getOrThrow() to it.second.getOrThrow() }
        assertEquals(browser.seen.get().verificationCode, phone.seen.get().verificationCode)
        // Uppercase hex of the SHA-256 of the browser's encoded public key, with no separators, is
        // what the phone must report as the fingerprint.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(browser.keys.public.encoded).joinToString("") { "%02X".format(it.toInt() and 0xff) }
        assertEquals(listOf("browser-1", "Webbläsare", fingerprint), phone.seen.get().run { listOf(id, name, this.fingerprint) })

        val data = Random(3).nextBytes(150_000)
        b.output.write(data)
        b.output.flush()
        assertArrayEquals(data, p.input.readNBytes(data.size))
        // The browser must read three 0x10 acknowledgements; three follows from how many records
        // the 150,000 bytes are split into.
        assertEquals(List(3) { 0x10 }, List(3) { b.input.readUnsignedByte() })
        b.close()
        p.close()
    }

    /**
     * Cases: the phone uses another session, the browser signs with a forged key, and the phone
     * declines the browser's identity. Both sides must fail with an IOException in every case.
     */
    @Test fun theHandshakeFailsOnBothSidesForAnotherSessionAForgedKeyOrAnUntrustedPeer() {
        val cases = listOf(
            handshake(phoneSession = "another_session_0123"),
            handshake(browser = Party("browser-1", "Webbläsare").apply { forgeSignatures() }),
            handshake(phone = Party("phone-1", "PeerHopper", trusts = false)),
        )
        cases.forEachIndexed { case, (browserSide, phoneSide) ->
            assertTrue("case $case", browserSide.exceptionOrNull() is IOException && phoneSide.exceptionOrNull() is IOException)
        }
        assertEquals("Peer signature rejected", cases[1].second.exceptionOrNull()?.message)
        // The phone's refusal of trust must reach the browser with this message.
        assertEquals("Identity verification rejected", cases[2].first.exceptionOrNull()?.message)

        val (mine, mirror) = loopbackPair()
        // The mirror echoes everything back, so the browser receives its own initiator message and
        // must reject it.
        thread(isDaemon = true) { runCatching { mirror.getInputStream().transferTo(mirror.getOutputStream()) } }
        assertEquals("Security mode/version/role rejected",
            assertThrows(IOException::class.java) { Party("browser-1", "Webbläsare").connect(mine.getInputStream(), mine.getOutputStream(), true) }.message)

        val silent = ByteArrayOutputStream()
        // A session id of "short" is refused before anything is written, so silent stays empty.
        assertThrows(IOException::class.java) { Party("browser-1", "Webbläsare").connect(InputStream.nullInputStream(), silent, true, "short") }
        assertEquals(0, silent.size())
    }

    @Test fun aTamperedReplayedOrOversizedRecordClosesTheChannel() {
        // Attacks: a bit flip in the ciphertext of the next record, a replay of the last two
        // recorded writes, and a 4-byte length of 65,537.
        val attacks = listOf<(Tap, WebSecureChannel) -> Unit>(
            { tap, browser -> tap.flip = true; browser.output.run { write("andra".toByteArray()); flush() } },
            { tap, _ -> tap.raw(tap.writes[tap.writes.size - 2], tap.writes.last()) },
            { tap, _ -> tap.raw(ByteBuffer.allocate(4).putInt(65_537).array()) },
        )
        attacks.forEachIndexed { case, attack ->
            lateinit var tap: Tap
            val (b, p) = handshake(browserWire = { Tap(it).also { wire -> tap = wire } }).let { it.first.getOrThrow() to it.second.getOrThrow() }
            b.output.run { write("första".toByteArray()); flush() }
            // One good record proves that the channel works first, and gives the replay case
            // writes to resend.
            assertEquals("första", String(p.input.readNBytes("första".toByteArray().size)))
            attack(tap, b)
            // After any attack, the phone's channel must fail both reading and writing.
            assertThrows("case $case", IOException::class.java) { p.input.readUnsignedByte() }
            assertThrows("case $case", IOException::class.java) { p.output.write(1) }
            b.close()
        }
    }
}
