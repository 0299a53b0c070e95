/*
 * A shared content URI with its display name, type and size, each possibly null.
 */
package com.selvenia.swiftdrop

import android.net.Uri

data class SharedFile(
    val uri: Uri,
    val displayName: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
)
