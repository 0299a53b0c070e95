/*
 * Tests WebFileReceiver.receive on the phone end of a real channel from handshake, with receive
 * running on another thread against a fake Store and Asker. The browser end writes offers and file
 * records in the binary layout built by text and offer, and reads the phone's reply codes. The
 * tests check three outcomes: an offer that breaks a rule fails before the user or storage is
 * involved, a declined offer is answered with a reason, and a stream that does not match an
 * accepted offer is rolled back.
 */
package com.selvenia.swiftdrop.web.transfer

import com.selvenia.swiftdrop.web.security.WebSecureChannel
import com.selvenia.swiftdrop.web.security.handshake
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the phone takes from a browser's offer and file stream, over a real secure channel. */
class WebFileReceiverTest {
    /**
     * Records what reached storage; opened streams are in-memory and their contents are discarded.
     */
    private class Store : WebFileReceiver.Storage {
        var created: List<WebFileReceiver.FileInfo>? = null
        var committed = false
        var rolledBack = false
        override fun create(files: List<WebFileReceiver.FileInfo>) = object : WebFileReceiver.Session {
            override fun open(index: Int) = ByteArrayOutputStream()
            override fun commit() { committed = true }
            override fun rollback() { rolledBack = true }
        }.also { created = files }
    }

    /**
     * Gives a fixed answer and records the files it was asked about.
     */
    private class Asker(private val answer: Boolean) : WebFileReceiver.Listener {
        var offered: List<WebFileReceiver.FileInfo>? = null
        override fun accept(files: List<WebFileReceiver.FileInfo>) = answer.also { offered = files }
        override fun progress(transferred: Long, total: Long) = Unit
        override fun committed(sha256: List<String>) = Unit
    }

    /**
     * A string goes on the wire as a 4-byte big-endian length followed by its UTF-8 bytes.
     */
    private fun DataOutputStream.text(value: String) = value.toByteArray().let { writeInt(it.size); write(it) }

    private fun WebSecureChannel.record(write: DataOutputStream.() -> Unit) = output.run { write(); flush() }

    /**
     * Skips the 0x10 record acknowledgements and returns the first other byte as the phone's reply
     * code.
     */
    private fun WebSecureChannel.reply(): Int = generateSequence { input.readUnsignedByte() }.first { it != 0x10 }

    /**
     * Offer layout: the "SWIFTDROP" bytes, an int version, byte 1, the sender, the file count,
     * then name, MIME type and size for each file. The default sender matches the browser Party
     * name used by handshake; another name is refused.
     */
    private fun WebSecureChannel.offer(vararg files: Triple<String, String, Long>, sender: String = "Webbläsare", version: Int = 2) = record {
        write("SWIFTDROP".toByteArray()); writeInt(version); writeByte(1); text(sender)
        writeInt(files.size)
        files.forEach { (name, mime, size) -> text(name); text(mime); writeLong(size) }
    }

    /** The browser side runs [browser] while the phone receives; the phone's outcome. */
    private fun receive(store: Store, asker: Asker, browser: WebSecureChannel.() -> Unit): Result<Boolean> {
        val (b, p) = handshake().let { it.first.getOrThrow() to it.second.getOrThrow() }
        val phone = CompletableFuture.supplyAsync { runCatching { WebFileReceiver.receive(p, store, asker) } }
        // Browser-side errors are ignored because the phone may close the channel first; only the
        // phone's Result is returned.
        runCatching { b.browser() }
        return phone.get(10, TimeUnit.SECONDS).also { b.close(); p.close() }
    }

    private fun file(name: String, size: Long = 10, mime: String = "text/plain") = Triple(name, mime, size)

    @Test fun anOfferThatBreaksARuleIsRefusedBeforeTheUserIsAsked() {
        // half is 2^39 + 1, so two such files total 2^40 + 2, and the single-file case is 2^40 +
        // 1.
        val half = (1L shl 39) + 1
        val offers = listOf<WebSecureChannel.() -> Unit>(
            { offer(file("a.txt"), sender = "Någon annan") },
            { offer(file("a.txt"), version = 3) },
            { offer() },
            { offer(*Array(101) { file("f$it.txt") }) },
            { offer(file("a.txt", mime = "")) },
            { offer(file("a.txt", size = -1)) },
            { offer(file("a.bin", size = (1L shl 40) + 1)) },
            { offer(file("a.bin", size = half), file("b.bin", size = half)) },
        ) + listOf("", " a.txt", ".profile", "a.", "a/b.txt", "a:b", "a\u0007b", "x".repeat(241))
            .map<String, WebSecureChannel.() -> Unit> { name -> { offer(file(name)) } }
        // Cases: wrong sender, version 3, no files, 101 files, empty MIME type, negative size, a
        // file too large, a total too large, then names that are empty, start with a space or a
        // dot, end with a dot, contain a slash, colon or control character, or are 241 characters
        // long.
        offers.forEachIndexed { case, browser ->
            val store = Store()
            val asker = Asker(true)
            assertTrue("case $case", receive(store, asker, browser).exceptionOrNull() is IOException)
            // A refused offer must reach neither the user prompt nor storage.
            assertTrue("case $case", asker.offered == null && store.created == null)
        }
    }

    @Test fun aDeclinedOfferIsAnsweredWithTheReasonAndStoresNothing() {
        val store = Store()
        var answer = -1 to ""
        val result = receive(store, Asker(false)) {
            offer(file("a.txt"))
            answer = reply() to String(input.readNBytes(input.readInt()))
        }
        assertEquals(false, result.getOrThrow())
        // A decline is answered with code 3 and a length-prefixed reason text, and receive returns
        // false.
        assertEquals(3 to "Mottagaren avvisade överföringen", answer)
        assertNull(store.created)
    }

    @Test fun bytesThatDoNotMatchTheAcceptedOfferAreRolledBack() {
        // After acceptance (reply 2), each stream is one record of type 4 for the single 10-byte
        // file: 11 bytes, index 1, 5 bytes then a zero, or all 10 bytes then a zero and a stray
        // byte.
        val streams = listOf<WebSecureChannel.() -> Unit>(
            { record { writeByte(4); writeInt(0); writeInt(11); write(ByteArray(11)) } },
            { record { writeByte(4); writeInt(1) } },
            { record { writeByte(4); writeInt(0); writeInt(5); write(ByteArray(5)); writeInt(0) } },
            { record { writeByte(4); writeInt(0); writeInt(10); write(ByteArray(10)); writeInt(0); writeByte(7) } },
        )
        streams.forEachIndexed { case, stream ->
            val store = Store()
            val result = receive(store, Asker(true)) {
                offer(file("a.txt"))
                assertEquals(2, reply())
                stream()
            }
            // Each mismatch must fail, roll back and never commit.
            assertTrue("case $case", result.exceptionOrNull() is IOException && store.rolledBack && !store.committed)
        }
    }
}
