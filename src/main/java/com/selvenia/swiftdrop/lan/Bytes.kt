package com.selvenia.swiftdrop.lan

/** Writes value big-endian into the 8 bytes from offset. */
internal fun ByteArray.putLong(offset: Int, value: Long) {
    for (index in 0 until 8) this[offset + index] = (value ushr (56 - 8 * index)).toByte()
}

/** Writes value big-endian into the first 4 bytes. */
internal fun ByteArray.putInt(value: Int) {
    for (index in 0 until 4) this[index] = (value ushr (24 - 8 * index)).toByte()
}

/** The same bounds rule as InputStream.read and OutputStream.write. */
internal fun checkBounds(size: Int, offset: Int, length: Int) {
    if (offset < 0 || length < 0 || length > size - offset) throw IndexOutOfBoundsException()
}
