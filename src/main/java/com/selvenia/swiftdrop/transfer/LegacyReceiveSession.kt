/*
 * Used before Android 10 to receive files into a PeerHopper folder inside the public Download
 * directory. open creates a file with a name not yet taken and records it by file index, in the
 * order opened. commit turns the recorded files into ReceivedFile entries with FileProvider
 * content URIs and forgets them. rollback deletes them instead. Either call empties the record, so
 * a later rollback cannot delete files that were already committed.
 */
package com.selvenia.swiftdrop.transfer

import android.content.Context
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Before Android 10: writes into the public Download folder and shares through FileProvider;
 * rollback deletes the files.
 */
internal class LegacyReceiveSession(
    private val context: Context,
    private val files: List<TransferFileMetadata>,
) : ReceiveSession {
    @Suppress("DEPRECATION")
    private val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PeerHopper")
    private val entries = linkedMapOf<Int, File>()

    override fun open(index: Int): OutputStream {
        // The folder is created on first use; if it is missing and cannot be made, open fails with
        // FileNotFoundException.
        if (!directory.isDirectory && !directory.mkdirs()) throw FileNotFoundException("Mappen Download saknas")
        // Names on disk are joined with names handed out in this session, so two incoming files
        // with the same name get different targets.
        val existing = directory.list().orEmpty().toSet() + entries.values.map { it.name }
        val target = File(directory, uniqueName(files[index].name, existing))
        entries[index] = target
        return FileOutputStream(target)
    }

    /**
     * The authority must match the FileProvider declared in the manifest, or getUriForFile throws.
     */
    override fun commit(): List<ReceivedFile> = entries.map { (index, file) ->
        ReceivedFile(
            FileProvider.getUriForFile(context, AUTHORITY, file),
            file.name,
            files[index].mimeType,
            directory.absolutePath,
        )
    }.also { entries.clear() }

    override fun rollback() {
        entries.values.forEach { it.delete() }
        entries.clear()
    }

    private companion object {
        const val AUTHORITY = "com.selvenia.swiftdrop.fileprovider"
    }
}
