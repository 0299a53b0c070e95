package com.selvenia.swiftdrop

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import com.selvenia.swiftdrop.transfer.ReceivedFile
import java.util.Locale

fun createReceivedFileViewIntent(context: Context, file: ReceivedFile): Intent {
    val declaredMime = file.mimeType.trim()
    // Fall back to the extension's type when the declared one is missing, generic or malformed
    val viewMime = if (
        declaredMime.isEmpty() ||
        declaredMime.equals("application/octet-stream", true) ||
        declaredMime == "*/*" ||
        '/' !in declaredMime
    ) {
        val extension = file.displayName.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase(Locale.ROOT)
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    } else declaredMime
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(file.uri, viewMime)
        // Putting the URI in clipData as well lets the read grant below reach the viewing app.
        clipData = ClipData.newUri(context.contentResolver, file.displayName, file.uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * Decimal units: 1_500 gives "1.5 kB", 25_000_000 gives "25 MB", 5e15 stays "5000 TB".
 */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1_000) return "$bytes B"
    val units = arrayOf("kB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = -1
    do {
        value /= 1_000
        unit++
    } while (value >= 1_000 && unit < units.lastIndex)
    // One decimal only below 10; rounding can show 999_999 as "1000 kB".
    val decimals = if (value >= 10) 0 else 1
    val formatted = String.format(Locale.ROOT, "%.${decimals}f %s", value, units[unit])
    return formatted
}
