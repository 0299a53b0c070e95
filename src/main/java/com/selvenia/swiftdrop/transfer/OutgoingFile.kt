package com.selvenia.swiftdrop.transfer

import android.net.Uri

/**
 * A file to send: where to read it and what the offer says about it.
 */
data class OutgoingFile(val uri: Uri, val metadata: TransferFileMetadata)
