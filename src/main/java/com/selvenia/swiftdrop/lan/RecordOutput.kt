/*
 * Buffers written bytes into blocks of up to BLOCK_SIZE and seals each block as one AES-GCM record
 * in the format RecordInput reads. A full buffer is sealed lazily, only when more data arrives or
 * on flush, so callers must flush or close for the last partial block to reach the wire. Sequence
 * number, nonce and key epoch advance once per record, in step with the reading side.
 */
package com.selvenia.swiftdrop.lan

import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream

internal class RecordOutput(
    private val wire: DataOutputStream,
    key: ByteArray,
    private val prefix: ByteArray,
    private val binding: ByteArray,
) : OutputStream() {
    private val keys = TrafficKeys(key, binding, prefix)
    private val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
    private val plain = ByteArray(FastLanChannel.BLOCK_SIZE)
    // Length header, plain block and the 16-byte GCM tag
    private val encrypted = ByteArray(plain.size + 16 + 4)
    // Nonce starts with the prefix; the record sequence is written at offset 4
    private val nonce = ByteArray(12).also { prefix.copyInto(it) }
    private val header = ByteArray(4)
    private var count = 0
    private var sequence = 0L

    override fun write(value: Int) {
        if (count == plain.size) emit()
        plain[count++] = value.toByte()
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        checkBounds(bytes.size, offset, length)
        var consumed = 0
        while (consumed < length) {
            if (count == plain.size) emit()
            // Copies as much as fits in the rest of the buffer; with 10 bytes free and 25 to
            // write, 10 go now, emit seals the block, then 15 follow.
            val copied = minOf(length - consumed, plain.size - count)
            bytes.copyInto(plain, count, offset + consumed, offset + consumed + copied)
            count += copied
            consumed += copied
        }
    }

    private fun emit() {
        // An empty buffer produces no record, so repeated flushes send nothing extra.
        if (count == 0) return
        if (sequence >= 4_294_967_296L) throw IOException("Sessionens datagräns har nåtts")
        val current = keys.forRecord(sequence)
        nonce.putLong(4, sequence++)
        header.putInt(count)
        header.copyInto(encrypted)
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, current, javax.crypto.spec.GCMParameterSpec(128, nonce))
        cipher.updateAAD(binding)
        cipher.updateAAD(header)
        // Ciphertext and tag are placed after the 4-byte header; with count 100, sealedLength is
        // 116 and 120 bytes go out.
        val sealedLength = cipher.doFinal(plain, 0, count, encrypted, 4)
        wire.write(encrypted, 0, sealedLength + 4)
        count = 0
    }

    override fun flush() {
        emit()
        wire.flush()
    }

    override fun close() { flush(); wire.close() }
}
