/*
 * Receives files on Android 10 and later as MediaStore Downloads rows under Download/PeerHopper/.
 * open inserts a pending row with a display name not yet taken, records it by file index and
 * returns its output stream. commit clears the pending flag on each row and returns ReceivedFile
 * entries. rollback deletes the rows. Both empty the record, so each row is either published or
 * removed once.
 */
package com.selvenia.swiftdrop.transfer

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.FileNotFoundException
import java.io.OutputStream

/**
 * Stores files in MediaStore Downloads. Each file stays pending until commit; rollback deletes
 * them.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class MediaStoreReceiveSession(
    context: Context,
    private val files: List<TransferFileMetadata>,
) : ReceiveSession {
    private val resolver = context.contentResolver
    private val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    private val relativePath = Environment.DIRECTORY_DOWNLOADS + "/PeerHopper/"
    private val entries = linkedMapOf<Int, Pair<Uri, String>>()

    override fun open(index: Int): OutputStream {
        val file = files[index]
        // Taken names are the rows already in the folder plus names handed out in this session,
        // since pending rows of this session may not appear in the query.
        val name = uniqueName(file.name, existingNames() + entries.values.map { it.second })
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, file.mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
            // A pending row stays hidden from other apps until commit sets IS_PENDING back to 0.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: throw FileNotFoundException("Kunde inte skapa ${file.name}")
        // The row is recorded before its stream is opened, so if openOutputStream fails a later
        // rollback still deletes the row.
        entries[index] = uri to name
        return resolver.openOutputStream(uri) ?: throw FileNotFoundException("Kunde inte öppna ${file.name}")
    }

    override fun commit(): List<ReceivedFile> = entries.map { (index, entry) ->
        val (uri, name) = entry
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        ReceivedFile(uri, name, files[index].mimeType, relativePath)
    }.also { entries.clear() }

    override fun rollback() {
        // runCatching lets one failed delete pass without stopping the others, and the record is
        // cleared either way.
        entries.values.forEach { (uri, _) -> runCatching { resolver.delete(uri, null, null) } }
        entries.clear()
    }

    /**
     * Returns the display names of rows whose RELATIVE_PATH equals the string used on insert; a
     * null cursor counts as no names.
     */
    private fun existingNames(): Set<String> =
        resolver.query(
            collection,
            arrayOf(MediaStore.Downloads.DISPLAY_NAME),
            "${MediaStore.Downloads.RELATIVE_PATH}=?",
            arrayOf(relativePath),
            null,
        )?.use { cursor ->
            buildSet { while (cursor.moveToNext()) cursor.getString(0)?.let(::add) }
        } ?: emptySet()
}
