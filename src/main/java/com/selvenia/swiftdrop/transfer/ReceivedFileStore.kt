/*
 * Picks a receive session by Android version and builds collision-free file names.
 */
package com.selvenia.swiftdrop.transfer

import android.content.Context
import android.os.Build

internal class ReceivedFileStore(private val context: Context) {
    /**
     * Android 10 (Q) and newer get the MediaStore session, older versions the legacy one.
     */
    fun createSession(files: List<TransferFileMetadata>): ReceiveSession =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStoreReceiveSession(context, files) else LegacyReceiveSession(context, files)
}

/**
 * Returns a free name unchanged, else inserts " (n)" before the extension from n = 2 up: with
 * photo.jpg and photo (2).jpg taken, it returns photo (3).jpg.
 */
internal fun uniqueName(requestedName: String, existingNames: Set<String>): String {
    if (requestedName !in existingNames) return requestedName
    // Only the last dot splits, so a.tar.gz gives a.tar (2).gz; a dot at index 0 is no extension,
    // so .nomedia gives .nomedia (2).
    val dot = requestedName.lastIndexOf('.').takeIf { it > 0 } ?: requestedName.length
    val base = requestedName.substring(0, dot)
    val extension = requestedName.substring(dot)
    var suffix = 2
    while (true) {
        val candidate = "$base ($suffix)$extension"
        if (candidate !in existingNames) return candidate
        suffix++
    }
}
