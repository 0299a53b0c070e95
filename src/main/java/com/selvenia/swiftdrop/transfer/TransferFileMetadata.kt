/*
 * Holds one offered file's name, MIME type and byte size, or UNKNOWN_SIZE.
 */
package com.selvenia.swiftdrop.transfer

data class TransferFileMetadata(val name: String, val mimeType: String, val size: Long)
