/*
 * Renders the entry at a given index as a plain two-line column, without a card, after looking it
 * up in the shared items list and casting it to TransferFileMetadata. Names are cut to a single
 * line with an ellipsis.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvenia.swiftdrop.transfer.TransferFileMetadata

// Shows one incoming file as a compact row with its name and size.
class TransferContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws for any element that is not a TransferFileMetadata.
        val item = items[index] as TransferFileMetadata
        Column {
            Text(
                text = item.name,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A size below zero falls back to the unknown_size string, so 0 is formatted but -1 is
            // not.
            Text(
                text = item.size.takeIf { it >= 0 }?.let(::formatFileSize)
                    ?: stringResource(R.string.unknown_size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
