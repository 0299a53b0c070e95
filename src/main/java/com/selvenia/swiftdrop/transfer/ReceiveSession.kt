/*
 * Gives an output stream per incoming file index, then either commits the files as a ReceivedFile
 * list or rolls back.
 */
package com.selvenia.swiftdrop.transfer

import java.io.FileNotFoundException
import java.io.OutputStream

internal interface ReceiveSession {
    @Throws(FileNotFoundException::class)
    fun open(index: Int): OutputStream
    fun commit(): List<ReceivedFile>
    fun rollback()
}
