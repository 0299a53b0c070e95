/*
 * Turns a share intent or a single URI into SharedFile entries. URIs come from the stream extra
 * and the clip data, without duplicates. Each URI's name and size are then read from the content
 * provider, with fallbacks whenever the provider fails or omits them.
 */
package com.selvenia.swiftdrop

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns

class SharedFileReader(private val contentResolver: ContentResolver) {
    /**
     * A null intent or any action other than a single or multiple send yields an empty list.
     */
    fun read(intent: Intent?): List<SharedFile> {
        if (intent == null ||
            (intent.action != Intent.ACTION_SEND &&
                intent.action != Intent.ACTION_SEND_MULTIPLE)) {
            return emptyList()
        }
        // The intent's own type is passed as the fallback for providers that report no type.
        return extractUris(intent).map { readMetadata(it, intent.type) }
    }

    /**
     * There is no intent here, so there is no fallback type.
     */
    fun read(uri: Uri): List<SharedFile> = listOf(readMetadata(uri, null))

    private fun extractUris(intent: Intent): List<Uri> {
        // A linked set drops a URI that appears in both the extra and the clip data, while keeping
        // first-seen order.
        val uris = linkedSetOf<Uri>()

        // The older untyped getters are used, and their deprecation warning is suppressed.
        @Suppress("DEPRECATION")
        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
            }
            Intent.ACTION_SEND -> {
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
            }
        }

        // Clip data is read for both actions, so URIs shared only through it are still found.
        intent.clipData?.let { clipData ->
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index).uri?.let(uris::add)
            }
        }

        return uris.toList()
    }

    private fun readMetadata(uri: Uri, fallbackMimeType: String?): SharedFile {
        var displayName: String? = null
        var sizeBytes: Long? = null

        // A failing provider leaves whatever was read so far and falls back below.
        try {
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    displayName = cursor.stringOrNull(OpenableColumns.DISPLAY_NAME)
                    // A negative size is treated as unknown.
                    sizeBytes = cursor.longOrNull(OpenableColumns.SIZE)?.takeIf { it >= 0 }
                }
            }
        } catch (e: Exception) {
        }

        val mimeType = try {
            contentResolver.getType(uri)
        } catch (e: Exception) {
            null
        } ?: fallbackMimeType.takeUnless { it == "*/*" }

        return SharedFile(
            uri = uri,
            displayName = displayName ?: uri.lastPathSegment?.substringAfterLast('/'),
            mimeType = mimeType,
            sizeBytes = sizeBytes,
        )
    }
}
