/*
 * Lists the stages a transfer reports through its progress updates.
 */
package com.selvenia.swiftdrop.transfer

enum class TransferStatus {
    WAITING_FOR_ACCEPTANCE,
    TRANSFERRING,
    SUCCESS,
    REJECTED,
    CANCELLED,
    ERROR
}
