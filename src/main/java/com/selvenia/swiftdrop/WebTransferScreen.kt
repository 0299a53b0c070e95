/*
 * Shows a web receiving transfer as a full-screen dialog. It lists a title, one card per file,
 * circular progress, status and byte counts, metrics while sending or after success, and an
 * optional error. isRunning is true for TRANSFERRING and WAITING_FOR_ACCEPTANCE, and it decides
 * both what back does and which single button appears at the bottom. While the transfer runs, both
 * back and the button call onCancel. Once it has ended with any other status, such as success or
 * rejection, they call onDismiss, so the caller owns cancelling and closing.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvenia.swiftdrop.transfer.TransferFileMetadata
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferStatus

@Composable
fun WebTransferScreen(
    progress: TransferProgress,
    files: List<TransferFileMetadata>,
    error: String?,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    val isRunning = progress.status == TransferStatus.TRANSFERRING ||
        progress.status == TransferStatus.WAITING_FOR_ACCEPTANCE
    // Back cancels a running transfer and closes an ended one.
    Dialog(
        onDismissRequest = { if (isRunning) onCancel() else onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    ProvideTextStyle(
                        value = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        content = ComposableSingletonsMainActivityKt.webReceivingTitle
                    )
                }
                // File items have no key, so they are identified by position; a shared content
                // type lets their layouts be reused for one another.
                items(
                    count = files.size,
                    contentType = CardTransferContentType(CardTransferNullContentType, files)
                ) { index -> CardTransferContent(files)(this, index) }
                item {
                    CircularTransferProgress(
                        progress = progress,
                        completeText = stringResource(R.string.transfer_complete)
                    )
                }
                // Status text and byte counts share one item, so they scroll and are spaced as one
                // unit.
                item {
                    Text(
                        transferStatusText(progress),
                        style = MaterialTheme.typography.titleMedium
                    )
                    TransferBytesText(progress)
                }
                // Metrics appear only while bytes are moving or after success, not while waiting
                // or after a failure.
                if (progress.status == TransferStatus.TRANSFERRING || progress.status == TransferStatus.SUCCESS) {
                    item { TransferMetricsRow(progress) }
                }
                if (error != null) {
                    item {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                item {
                    if (isRunning) {
                        OutlinedButton(
                            onClick = onCancel,
                            modifier = actionButtonModifier(),
                            content = ComposableSingletonsMainActivityKt.cancelTransferText
                        )
                    } else {
                        Button(
                            onClick = onDismiss,
                            modifier = actionButtonModifier(),
                            content = ComposableSingletonsMainActivityKt.closeText
                        )
                    }
                }
            }
        }
    }
}
