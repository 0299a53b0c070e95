/*
 * Tests the SwiftDrop wire helpers: file-name sanitizing, writing and reading an offer, the
 * reader's handling of hand-built bytes, and numbering of taken names. The writer is expected to
 * validate before it writes; the reader sanitizes names and refuses malformed fields with a
 * ProtocolException carrying a specific message.
 */
package com.selvenia.swiftdrop.transfer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SwiftDropProtocolTest {
    @Test fun sanitizeFileNameKeepsASafeBaseNameOfAtMost240Bytes() {
        // Path separators of either kind, reserved characters, control characters, surrounding
        // spaces and dots are all stripped; a name with nothing left becomes "fil".
        mapOf(
            "../../etc/passwd" to "passwd",
            "C:\\Users\\a\\rapport.pdf" to "rapport.pdf",
            "a<b>c:d\"e|f?g*h\u0000\u001f.txt" to "abcdefgh.txt",
            "  ..dold fil..  " to "dold fil",
            "..." to "fil",
        ).forEach { (raw, safe) -> assertEquals(raw, safe, SwiftDropProtocol.sanitizeFileName(raw)) }
        // "ö" is two bytes: 1 + 119 * 2 = 239, and a 120th would split the limit.
        assertEquals("a" + "ö".repeat(119), SwiftDropProtocol.sanitizeFileName("a" + "ö".repeat(200)))
    }

    /**
     * A valid three-byte entry, copied into each invalid offer below.
     */
    private val file = TransferFileMetadata("a.txt", "text/plain", 3)

    @Test fun offerRoundTripsAndTheWriterRefusesOffersBeyondTheLimits() {
        // A size of -1 is accepted and survives the round trip, while -2 is refused below.
        val offer = TransferOfferMetadata("Alice", listOf(file, TransferFileMetadata("b.bin", "application/octet-stream", -1)))
        val bytes = ByteArrayOutputStream().also { SwiftDropProtocol.writeOffer(DataOutputStream(it), offer) }.toByteArray()
        assertEquals(offer, SwiftDropProtocol.readOffer(DataInputStream(ByteArrayInputStream(bytes))))

        // Each offer breaks exactly one rule: empty sender, a 65-character sender name of å, no
        // files, 101 files, a path in a file name, an empty MIME type, size -2, and a size one
        // above MAX_FILE_SIZE.
        listOf(
            offer.copy(senderName = ""),
            offer.copy(senderName = "å".repeat(65)),
            offer.copy(files = emptyList()),
            offer.copy(files = List(101) { file }),
            offer.copy(files = listOf(file.copy(name = "../a.txt"))),
            offer.copy(files = listOf(file.copy(mimeType = ""))),
            offer.copy(files = listOf(file.copy(size = -2))),
            offer.copy(files = listOf(file.copy(size = SwiftDropProtocol.MAX_FILE_SIZE + 1))),
        ).forEach { bad ->
            val written = ByteArrayOutputStream()
            assertThrows(bad.toString(), ProtocolException::class.java) { SwiftDropProtocol.writeOffer(DataOutputStream(written), bad) }
            // The whole offer is checked before any byte is written, so a refused offer leaves the
            // stream empty.
            assertEquals("nothing written for $bad", 0, written.size())
        }
    }

    /** An offer as a peer could put it on the wire, bypassing the writer's checks. */
    private fun wire(magic: String = "SWIFTDROP", version: Int = 2, count: Int = 1, name: String = "a.txt", nameLength: Int? = null) =
        DataInputStream(ByteArrayInputStream(ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).apply {
                // Layout: the magic bytes, an int version, then a single byte 1.
                write(magic.toByteArray()); writeInt(version); writeByte(1)
                // The sender name, prefixed by its byte length.
                writeInt(5); write("Alice".toByteArray())
                writeInt(count)
                repeat(count) {
                    // nameLength replaces only the declared length; the real name bytes are still
                    // written, so the stream can claim more bytes than it holds.
                    writeInt(nameLength ?: name.toByteArray().size); write(name.toByteArray())
                    // Each file then carries a length-prefixed MIME type and a long size.
                    writeInt(10); write("text/plain".toByteArray()); writeLong(3)
                }
            }
        }.toByteArray()))

    @Test fun readerSanitizesNamesAndRefusesMalformedOffers() {
        // The reader keeps only the base name instead of refusing the path.
        assertEquals("x.txt", SwiftDropProtocol.readOffer(wire(name = "../../x.txt")).files.single().name)
        mapOf(
            wire(magic = "SWIFTDRAP") to "Ogiltig SwiftDrop-signatur",
            wire(version = 3) to "Protokollversionen stöds inte",
            wire(count = 101) to "Ogiltigt antal filer",
            wire(nameLength = 1_000_000) to "Ogiltig metadatalängd",
        ).forEach { (input, message) ->
            assertEquals(message, assertThrows(ProtocolException::class.java) { SwiftDropProtocol.readOffer(input) }.message)
        }
    }

    @Test fun uniqueNameNumbersATakenNameBeforeItsExtension() {
        assertEquals("a.txt", uniqueName("a.txt", setOf("b.txt")))
        // Numbering starts at 2 and skips numbers already taken.
        assertEquals("a (3).txt", uniqueName("a.txt", setOf("a.txt", "a (2).txt")))
        // The number goes before the last extension only.
        assertEquals("arkiv.tar (2).gz", uniqueName("arkiv.tar.gz", setOf("arkiv.tar.gz")))
        // A name starting with a dot is treated as having no extension.
        assertEquals(".bashrc (2)", uniqueName(".bashrc", setOf(".bashrc")))
    }
}
