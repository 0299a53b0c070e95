/*
 * Cursor helpers that return null for a missing column (index below zero) or an SQL null, instead
 * of reading it.
 */
@file:JvmName("SharedFileReaderKt")

package com.selvenia.swiftdrop

import android.database.Cursor

internal fun Cursor.stringOrNull(columnName: String): String? {
    val index = getColumnIndex(columnName)
    return if (index < 0 || isNull(index)) null else getString(index)
}

internal fun Cursor.longOrNull(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if (index < 0 || isNull(index)) null else getLong(index)
}
