/*
 * Sender plus file list; totalBytes sums the sizes, or is null when any size is UNKNOWN_SIZE.
 */
package com.selvenia.swiftdrop.transfer

data class TransferOfferMetadata(
    val senderName: String,
    val files: List<TransferFileMetadata>,
) {
    val totalBytes: Long?
        get() = files.takeIf { fileList -> fileList.none { it.size == SwiftDropProtocol.UNKNOWN_SIZE } }
            ?.fold(0L) { total, file -> Math.addExact(total, file.size) }
}
