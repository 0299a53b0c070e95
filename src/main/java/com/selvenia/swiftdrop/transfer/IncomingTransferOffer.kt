package com.selvenia.swiftdrop.transfer

import java.util.UUID

/**
 * An offer received from a sender. totalBytes is null if any size is unknown.
 */
data class IncomingTransferOffer(
    val id: String = UUID.randomUUID().toString(),
    val senderName: String,
    val files: List<TransferFileMetadata>,
) {
    val totalBytes: Long?
        get() = files.takeIf { fileList -> fileList.none { it.size == SwiftDropProtocol.UNKNOWN_SIZE } }
            ?.fold(0L) { total, file -> Math.addExact(total, file.size) }
}
