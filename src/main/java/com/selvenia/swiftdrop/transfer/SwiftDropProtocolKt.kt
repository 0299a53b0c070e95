/*
 * Length-prefixed UTF-8 strings: the writer sends a 4-byte count and then the bytes, and the
 * reader checks that the count is in 0..maxBytes before allocating; either side throws
 * ProtocolException otherwise.
 */
@file:JvmName("SwiftDropProtocolKt")

package com.selvenia.swiftdrop.transfer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets

internal fun DataOutputStream.writeBoundedString(value: String, maxBytes: Int) {
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    if (bytes.size !in 0..maxBytes) throw ProtocolException("Metadatafältet är för långt")
    writeInt(bytes.size)
    write(bytes)
}

internal fun DataInputStream.readBoundedString(maxBytes: Int): String {
    val size = readInt()
    if (size !in 0..maxBytes) throw ProtocolException("Ogiltig metadatalängd")
    return ByteArray(size).also(::readFully).toString(StandardCharsets.UTF_8)
}
