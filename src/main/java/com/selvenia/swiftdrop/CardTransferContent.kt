/*
 * Renders the list entry at a given index as a Material card. The index picks an element from the
 * shared items list, and that element is cast to TransferFileMetadata. Its name and size then
 * become two stacked text lines inside padded card content. The same list is read on every call,
 * so each index must lie within its bounds.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvenia.swiftdrop.transfer.TransferFileMetadata

// Shows one incoming file as a card with its name and size.
class CardTransferContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any element that is not a TransferFileMetadata makes this cast throw, so every index
        // that gets rendered must point at that type.
        val item = items[index] as TransferFileMetadata
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = item.name,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // A negative size counts as unknown: -1 shows the unknown_size string, while 0 or
                // larger goes through formatFileSize.
                Text(
                    text = item.size.takeIf { it >= 0 }?.let(::formatFileSize)
                        ?: stringResource(R.string.unknown_size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
