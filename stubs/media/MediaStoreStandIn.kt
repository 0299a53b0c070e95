// Stand-in for Android's MediaStore provider, authority "media" (not part of the app): keeps the
// Downloads rows MediaStoreReceiveSession inserts and really stores their files in a folder
// (-Dswiftdrop.media.dir, default a new temp folder), under their RELATIVE_PATH, e.g. DIR/Download/a.txt.
// A pending file is kept as ".pending-ID-NAME" until IS_PENDING=0; queries list the finished files.
// Register it before MainActivity is created:
//   Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
package stubs.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.nio.file.Files

class MediaStoreStandIn : ContentProvider() {
    private class Row(val dir: File, val relativePath: String, val name: String, val mimeType: String?, val id: Long, var pending: Boolean) {
        val file get() = File(dir, if (pending) ".pending-$id-$name" else name)
    }

    private val rows = HashMap<Long, Row>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val relativePath = values?.getAsString(MediaColumns.RELATIVE_PATH) ?: "Download/"
        require(relativePath.split('/').none { it == ".." }) { "Invalid path: $relativePath" }
        val dir = File(folder, relativePath).apply { mkdirs() }
        val taken = dir.list().orEmpty().toSet() + rows.values.filter { it.dir == dir }.map { it.name }
        val name = freeName(safeName(values?.getAsString(MediaColumns.DISPLAY_NAME) ?: "download"), taken)
        val row = Row(dir, relativePath, name, values?.getAsString(MediaColumns.MIME_TYPE), nextId++, values?.getAsInteger(MediaColumns.IS_PENDING) == 1)
        row.file.createNewFile()
        rows[row.id] = row
        return ContentUris.withAppendedId(uri, row.id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = row(uri) ?: return 0
        if (row.pending && values?.getAsInteger(MediaColumns.IS_PENDING) == 0) {
            val pendingFile = row.file
            row.pending = false
            pendingFile.renameTo(row.file)
        }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        row.file.delete()
        return 1
    }

    /** Finished files in the folder of RELATIVE_PATH=? (the one selection the app makes), as MediaStore lists them. */
    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val relativePath = selectionArgs?.firstOrNull() ?: "Download/"
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME)
        val files = File(folder, relativePath).listFiles().orEmpty().filter { it.isFile && !it.name.startsWith(".pending-") }
        return MatrixCursor(columns).apply {
            files.sortedBy { it.name }.forEach { file ->
                val row = rows.values.firstOrNull { !it.pending && it.file == file }
                addRow(columns.map { column ->
                    when (column) {
                        MediaColumns._ID -> row?.id
                        MediaColumns.DISPLAY_NAME -> file.name
                        MediaColumns.RELATIVE_PATH -> relativePath
                        MediaColumns.MIME_TYPE -> row?.mimeType ?: URLConnection.guessContentTypeFromName(file.name)
                        MediaColumns.SIZE -> file.length()
                        MediaColumns.IS_PENDING -> 0
                        else -> null
                    }
                })
            }
        }
    }

    @Synchronized
    override fun getType(uri: Uri): String? = row(uri)?.let { it.mimeType ?: URLConnection.guessContentTypeFromName(it.name) }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun row(uri: Uri) = runCatching { ContentUris.parseId(uri) }.getOrNull()?.let(rows::get)

    // MediaProvider's rules: characters FAT forbids become '_', and a taken name gets " (1)", " (2)", ...
    private fun safeName(name: String) =
        name.replace(Regex("[\\x00-\\x1f\"*/:<>?\\\\|\\x7f]"), "_").takeUnless { it.isBlank() || it == "." || it == ".." } ?: "download"

    private fun freeName(name: String, taken: Set<String>): String {
        if (name !in taken) return name
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        return generateSequence(1) { it + 1 }.map { "${name.substring(0, dot)} ($it)${name.substring(dot)}" }.first { it !in taken }
    }

    companion object {
        /** Where received files land: -Dswiftdrop.media.dir, or a new temp folder. */
        val folder: File by lazy {
            // A relative path counts from where the start was run (swiftdrop.cwd).
            System.getProperty("swiftdrop.media.dir")?.let { File(System.getProperty("swiftdrop.cwd") ?: ".").resolve(it).absoluteFile.apply { mkdirs() } }
                ?: Files.createTempDirectory("swiftdrop-media").toFile()
        }
    }
}
