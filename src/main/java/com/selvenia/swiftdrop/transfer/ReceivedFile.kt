/*
 * Describes one stored received file by Uri, display name, MIME type and location.
 */
package com.selvenia.swiftdrop.transfer

import android.net.Uri

data class ReceivedFile(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val location: String,
)
