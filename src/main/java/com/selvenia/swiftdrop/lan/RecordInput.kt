/*
 * Reads the encrypted record stream that RecordOutput writes and serves its decrypted bytes as a
 * plain InputStream. Each record is a 4-byte big-endian plaintext length, then the AES-GCM
 * ciphertext and its 16-byte tag. receive() pulls one whole record into plain, and read() drains
 * that buffer before the next record is fetched. Records must arrive in the order they were sent,
 * because the nonce and the per-epoch key from TrafficKeys both follow a local sequence counter.
 */
package com.selvenia.swiftdrop.lan

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

internal class RecordInput(
    private val wire: DataInputStream,
    key: ByteArray,
    prefix: ByteArray,
    private val binding: ByteArray,
) : InputStream() {
    private val keys = TrafficKeys(key, binding, prefix)
    private val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
    // Largest plain block plus the 16-byte GCM tag
    private val encrypted = ByteArray(FastLanChannel.BLOCK_SIZE + 16)
    private val plain = ByteArray(FastLanChannel.BLOCK_SIZE)
    // Nonce starts with the prefix; the record sequence is written at offset 4
    private val nonce = ByteArray(12).also { prefix.copyInto(it) }
    private val header = ByteArray(4)
    /**
     * position and count mark the unread window of plain; both start at 0, so the first read
     * triggers receive().
     */
    private var position = 0
    private var count = 0
    private var sequence = 0L

    private fun receive() {
        // Caps a session at 2^32 records and checks this before any bytes are consumed from the
        // wire.
        if (sequence >= 4_294_967_296L) throw IOException("Sessionens datagräns har nåtts")
        wire.readFully(header)
        // Big-endian length of the plain block
        val length = ((header[0].toInt() and 0xff) shl 24) or
            ((header[1].toInt() and 0xff) shl 16) or
            ((header[2].toInt() and 0xff) shl 8) or
            (header[3].toInt() and 0xff)
        // Rejects zero and oversized lengths before reading the body, so the sealed body always
        // fits in encrypted.
        if (length !in 1..FastLanChannel.BLOCK_SIZE) throw IOException("Ogiltig skyddad blockstorlek")
        val sealedLength = length + 16
        wire.readFully(encrypted, 0, sealedLength)
        val current = keys.forRecord(sequence)
        nonce.putLong(4, sequence++)
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, current, javax.crypto.spec.GCMParameterSpec(128, nonce))
        // Binding and header are authenticated as AAD, so an altered length or a record sealed
        // under another binding makes doFinal fail its tag check.
        cipher.updateAAD(binding)
        cipher.updateAAD(header)
        // For a length of 100, 116 sealed bytes are read and doFinal returns 100 plain bytes.
        count = cipher.doFinal(encrypted, 0, sealedLength, plain)
        position = 0
    }

    override fun read(): Int {
        // At end of stream readFully throws EOFException, so this method reports the end by
        // throwing and never returns -1.
        if (position == count) receive()
        return plain[position++].toInt() and 0xff
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        checkBounds(bytes.size, offset, length)
        if (length == 0) return 0
        if (position == count) receive()
        val available = minOf(length, count - position)
        plain.copyInto(bytes, offset, position, position + available)
        position += available
        return available
    }

    override fun close() = wire.close()
}
