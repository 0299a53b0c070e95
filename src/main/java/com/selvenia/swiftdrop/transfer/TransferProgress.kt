/*
 * Snapshot of a transfer's status, current file, byte counts and message; only status is required.
 */
package com.selvenia.swiftdrop.transfer

data class TransferProgress(
    val status: TransferStatus,
    val currentFileName: String? = null,
    val transferredBytes: Long = 0,
    val totalBytes: Long? = null,
    val message: String? = null,
    val currentFileIndex: Int? = null,
)
