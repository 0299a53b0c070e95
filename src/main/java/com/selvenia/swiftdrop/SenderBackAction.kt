package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transfer.TransferStatus

enum class SenderBackAction {
    CANCEL_TRANSFER,
    CANCEL_JOIN,
    CLEAR_FILES,
    KEEP_FILES,
}

/**
 * A send counts as active while it waits for the recipient or moves bytes; null and the end
 * states do not.
 */
fun senderTransferActive(status: TransferStatus?): Boolean =
    status == TransferStatus.WAITING_FOR_ACCEPTANCE || status == TransferStatus.TRANSFERRING

// Back undoes one step: a running send, then a code join, then a finished result, then the files.
fun senderBackAction(isJoiningCode: Boolean, status: TransferStatus?): SenderBackAction = when {
    senderTransferActive(status) -> SenderBackAction.CANCEL_TRANSFER
    isJoiningCode -> SenderBackAction.CANCEL_JOIN
    status != null -> SenderBackAction.KEEP_FILES
    else -> SenderBackAction.CLEAR_FILES
}
