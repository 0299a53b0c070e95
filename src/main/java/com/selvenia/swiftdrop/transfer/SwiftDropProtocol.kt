/*
 * Defines and checks the wire format of a transfer offer. writeOffer validates the offer and then
 * writes the signature bytes, the version, a command byte, the sender and a counted list with
 * name, MIME type and size for each file. readOffer reads the same fields in the same order and
 * rejects a wrong signature, version, command or count before it reads further. All strings use
 * the length-prefixed helpers.
 */
package com.selvenia.swiftdrop.transfer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets

object SwiftDropProtocol {
    const val VERSION = 2
    /**
     * Marks a file whose size is not known; validateOffer accepts it alongside 0..MAX_FILE_SIZE,
     * and it makes totalBytes null.
     */
    const val UNKNOWN_SIZE = -1L
    private const val MAX_MESSAGE_BYTES = 512
    const val MAX_FILES = 100

    const val COMMAND_OFFER: Byte = 0x01
    const val RESPONSE_ACCEPT: Byte = 0x02
    const val RESPONSE_REJECT: Byte = 0x03
    const val COMMAND_FILE: Byte = 0x04
    const val COMMAND_COMPLETE: Byte = 0x05
    const val RESPONSE_SUCCESS: Byte = 0x06
    const val RESPONSE_ERROR: Byte = 0x07

    private val magic = "SWIFTDROP".toByteArray(StandardCharsets.US_ASCII)
    private const val MAX_SENDER_BYTES = 128
    private const val MAX_NAME_BYTES = 240
    private const val MAX_MIME_BYTES = 160

    fun writeOffer(output: DataOutputStream, offer: TransferOfferMetadata) {
        // Validating before any write means a bad offer throws without leaving a partial header on
        // the stream.
        validateOffer(offer)
        output.write(magic)
        output.writeInt(VERSION)
        output.writeByte(COMMAND_OFFER.toInt())
        output.writeBoundedString(offer.senderName, MAX_SENDER_BYTES)
        output.writeInt(offer.files.size)
        offer.files.forEach { file ->
            output.writeBoundedString(file.name, MAX_NAME_BYTES)
            output.writeBoundedString(file.mimeType, MAX_MIME_BYTES)
            output.writeLong(file.size)
        }
    }

    fun readOffer(input: DataInputStream): TransferOfferMetadata {
        val receivedMagic = ByteArray(magic.size)
        input.readFully(receivedMagic)
        if (!receivedMagic.contentEquals(magic)) throw ProtocolException("Ogiltig SwiftDrop-signatur")
        if (input.readInt() != VERSION) throw ProtocolException("Protokollversionen stöds inte")
        if (input.readByte() != COMMAND_OFFER) throw ProtocolException("Ogiltigt protokollkommando")
        val senderName = input.readBoundedString(MAX_SENDER_BYTES)
        val fileCount = input.readInt()
        if (fileCount !in 1..MAX_FILES) throw ProtocolException("Ogiltigt antal filer")
        // Fields are read in the order writeOffer wrote them; names are sanitized here, and sizes
        // are left for validateOffer to check.
        val files = List(fileCount) {
            TransferFileMetadata(
                name = sanitizeFileName(input.readBoundedString(MAX_NAME_BYTES)),
                mimeType = input.readBoundedString(MAX_MIME_BYTES),
                size = input.readLong(),
            )
        }
        return TransferOfferMetadata(senderName, files).also(::validateOffer)
    }

    fun writeMessage(output: DataOutputStream, message: String) {
        output.writeBoundedString(message, MAX_MESSAGE_BYTES)
    }

    fun readMessage(input: DataInputStream): String = input.readBoundedString(MAX_MESSAGE_BYTES)

    /**
     * Example: "..\docs/a<b>.txt" becomes "../docs/a<b>.txt", keeps "a<b>.txt" after the last
     * slash, then drops < and > to give "ab.txt"; "..." trims to empty and becomes "fil".
     */
    fun sanitizeFileName(untrustedName: String): String {
        val withoutPath = untrustedName.replace('\\', '/').substringAfterLast('/')
        val safeCharacters = buildString {
            for (character in withoutPath) {
                if (!character.isISOControl() && character !in "<>:\"/\\|?*") append(character)
            }
        }.trim().trim('.').ifBlank { "fil" }
        // Keep as many characters as fit in MAX_NAME_BYTES of UTF-8.
        return buildString {
            // Stops at the first character that would push the UTF-8 length past MAX_NAME_BYTES,
            // so a multi-byte character is dropped rather than split.
            for (character in safeCharacters) {
                val next = this.toString() + character
                if (next.toByteArray(StandardCharsets.UTF_8).size > MAX_NAME_BYTES) break
                append(character)
            }
        }.ifBlank { "fil" }
    }

    /**
     * Used in both directions: writeOffer calls it first, and readOffer calls it on the decoded
     * result; any failed rule throws ProtocolException.
     */
    fun validateOffer(offer: TransferOfferMetadata) {
        if (offer.senderName.toByteArray(StandardCharsets.UTF_8).size !in 1..MAX_SENDER_BYTES) throw ProtocolException("Ogiltigt avsändarnamn")
        if (offer.files.size !in 1..MAX_FILES) throw ProtocolException("Ogiltigt antal filer")
        var knownTotal = 0L
        // A name must equal its own sanitized form, so a name with path separators or reserved
        // characters is refused rather than silently changed.
        offer.files.forEach { file ->
            if (file.name != sanitizeFileName(file.name)) throw ProtocolException("Ogiltigt filnamn")
            if (file.name.toByteArray(StandardCharsets.UTF_8).size !in 1..MAX_NAME_BYTES) throw ProtocolException("Filnamnet är för långt")
            if (file.mimeType.toByteArray(StandardCharsets.UTF_8).size !in 1..MAX_MIME_BYTES) throw ProtocolException("Ogiltig MIME-typ")
            if (!(file.size == UNKNOWN_SIZE || file.size in 0..MAX_FILE_SIZE)) throw ProtocolException("Ogiltig filstorlek")
            // addExact throws ArithmeticException if the running total overflows Long.
            if (file.size >= 0) knownTotal = Math.addExact(knownTotal, file.size)
        }
    }

    const val CONNECT_TIMEOUT_MS = 10_000
    const val IO_TIMEOUT_MS = 30_000
    const val DECISION_TIMEOUT_MS = 60_000L
    const val MAX_CHUNK_SIZE = 64 * 1024
    /**
     * 2^40 bytes, that is 1 TiB per file.
     */
    const val MAX_FILE_SIZE = 1024L * 1024L * 1024L * 1024L
}
