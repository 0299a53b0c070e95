/*
 * Compose screens for a device-to-device transfer: a prompt to verify or pair a peer, an
 * incoming-offer dialog, and the progress visuals shown while files arrive. IncomingTransferDialog
 * picks its layout from TransferProgress.status. While the status is WAITING_FOR_ACCEPTANCE it
 * shows a compact accept/reject AlertDialog. For every other status it shows a full-screen Dialog
 * built from CircularTransferProgress, transferStatusText, TransferBytesText and
 * TransferMetricsRow, all reading the same progress value. Each dialog puts a per-id
 * FocusRequester on its primary FocusAwareDialogButton, so keyboard and D-pad users land on that
 * action. User choices go back to the caller only through the callback parameters.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvenia.swiftdrop.transfer.IncomingTransferOffer
import com.selvenia.swiftdrop.transfer.ReceivedFile
import com.selvenia.swiftdrop.transfer.TransferFileMetadata
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferRateTracker
import com.selvenia.swiftdrop.transfer.TransferStatus
import com.selvenia.swiftdrop.transfer.VerificationRequest

/**
 * Asks the user to confirm a peer by comparing a code. Tapping outside or pressing back goes to
 * onCancel, so only the confirm button reaches onTrust.
 */
@Composable
fun VerificationDialog(
    request: VerificationRequest,
    onTrust: () -> Unit,
    onCancel: () -> Unit
) {
    // Keyed on request.id, so a new request gets a fresh requester and its confirm button is
    // focused again in keyboard mode.
    val firstButton = remember(request.id) { FocusRequester() }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            FocusAwareDialogButton(
                text = if (request.pairing) stringResource(R.string.pair_devices) else stringResource(R.string.trust_device),
                onClick = onTrust,
                focusRequester = firstButton
            )
        },
        dismissButton = {
            FocusAwareDialogButton(
                text = stringResource(R.string.cancel),
                onClick = onCancel
            )
        },
        title = {
            Text(
                when {
                    // identityChanged is checked before pairing, so the warning title wins when
                    // both flags are set.
                    request.identityChanged -> stringResource(R.string.identity_changed)
                    request.pairing -> stringResource(R.string.pair_device)
                    else -> stringResource(R.string.verify_device)
                }
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // The peer name is shown in the body, not the title, so the title stays one of
                // three fixed strings.
                Text(
                    request.peerName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The extra error-coloured paragraph and its spacing appear only when the peer's
                // identity has changed.
                if (request.identityChanged) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.identity_changed_description),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.height(18.dp))
                // Groups the code in fours for easier comparison, e.g. "12345678901" becomes "1234
                // 5678 901"; the last group may be shorter, and an empty code shows an empty line.
                Text(
                    request.verificationCode.chunked(4).joinToString(" "),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(12.dp))
                // The instruction follows the pairing flag alone, even when the title shows the
                // identity-changed warning.
                Text(
                    if (request.pairing) {
                        stringResource(R.string.pair_instruction)
                    } else {
                        stringResource(R.string.verify_instruction)
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    )
}

/**
 * Shows one incoming offer through its whole life: the accept/reject prompt first, then a
 * full-screen progress view with cancel, open and done actions. progress drives which view and
 * which buttons appear. receivedFiles is read only to offer opening a single file after success.
 */
@Composable
fun IncomingTransferDialog(
    offer: IncomingTransferOffer,
    progress: TransferProgress,
    receivedFiles: List<ReceivedFile>,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onCancel: () -> Unit,
    onOpen: (ReceivedFile) -> Unit,
    onDismiss: () -> Unit
) {
    // The when in transferStatusText is exhaustive with six statuses. Here each status is treated
    // as waiting, transferring or finished, and isComplete counts failed, cancelled and rejected
    // transfers as finished as well.
    val isWaitingForUser = progress.status == TransferStatus.WAITING_FOR_ACCEPTANCE
    val isTransferring = progress.status == TransferStatus.TRANSFERRING
    val isComplete = progress.status in setOf(
        TransferStatus.SUCCESS,
        TransferStatus.ERROR,
        TransferStatus.CANCELLED,
        TransferStatus.REJECTED
    )
    // Keyed on offer.id so a new offer gets its own requester for the Accept button.
    val primaryButton = remember(offer.id) { FocusRequester() }

    // Every status except WAITING_FOR_ACCEPTANCE uses the full-screen layout.
    if (!isWaitingForUser) {
        // Back or an outside tap cancels a transfer that is still running, but only closes the
        // dialog once it has finished. usePlatformDefaultWidth = false lets the Surface fill the
        // screen.
        Dialog(
            onDismissRequest = {
                if (isComplete) onDismiss() else onCancel()
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                // A lazy, scrolling list keeps a long file list from pushing the progress and
                // buttons off screen. systemBarsPadding keeps content clear of the status and
                // navigation bars.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .systemBarsPadding(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = PaddingValues(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    item {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            stringResource(R.string.app_name),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = stringResource(R.string.incoming_from, offer.senderName),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        }
                    }
                    // One row per offered file. Both the row content and its content type come
                    // from helpers given the whole list and the row index.
                    items(
                        count = offer.files.size,
                        contentType = CardTransferContentType(CardTransferNullContentType, offer.files)
                    ) { index -> CardTransferContent(offer.files)(this, index) }
                    // The ring, status line and byte counter share one list item, so they scroll
                    // together.
                    item {
                        CircularTransferProgress(
                            progress = progress,
                            completeText = stringResource(R.string.transfer_complete)
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            transferStatusText(progress),
                            style = MaterialTheme.typography.titleMedium
                        )
                        TransferBytesText(progress)
                    }
                    // Speed and time left are shown while receiving and after success, but not
                    // after an error, cancel or rejection.
                    if (isTransferring || progress.status == TransferStatus.SUCCESS) {
                        item { TransferMetricsRow(progress) }
                    }
                    // While transferring, the only action is Cancel. Once finished, the actions
                    // are Done, plus Open when the case below applies.
                    item {
                        if (isTransferring) {
                            OutlinedButton(
                                onClick = onCancel,
                                modifier = actionButtonModifier(),
                                content = ComposableSingletonsTransferDialogsKt.cancelText
                            )
                        } else {
                            // Open is offered only on success with exactly one received file; with
                            // zero or several files only Done appears.
                            if (progress.status == TransferStatus.SUCCESS && receivedFiles.size == 1) {
                                Button(
                                    onClick = { onOpen(receivedFiles.first()) },
                                    modifier = actionButtonModifier(),
                                    content = ComposableSingletonsTransferDialogsKt.openFileText
                                )
                            }
                            Button(
                                onClick = onDismiss,
                                modifier = actionButtonModifier(),
                                content = ComposableSingletonsTransferDialogsKt.doneText
                            )
                        }
                    }
                }
            }
        }
    } else {
        // Compact prompt while the sender waits for an answer. Dismissing it counts as a
        // rejection, not a silent close.
        AlertDialog(
        onDismissRequest = onReject,
        confirmButton = {
            FocusAwareDialogButton(
                text = stringResource(R.string.accept),
                onClick = onAccept,
                focusRequester = primaryButton
            )
        },
        dismissButton = {
            FocusAwareDialogButton(
                text = stringResource(R.string.reject),
                onClick = onReject
            )
        },
        title = ComposableSingletonsTransferDialogsKt.incomingTransferTitle,
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    stringResource(R.string.incoming_from, offer.senderName),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                // The count picks the plural form and is also passed as the format argument.
                Text(
                    pluralStringResource(
                        R.plurals.incoming_file_count,
                        offer.files.size,
                        offer.files.size
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                // 58dp per file, capped at three rows: 1 file gives 58dp, 5 files give 174dp and
                // the rest scroll. An empty list gives zero height.
                LazyColumn(
                    modifier = Modifier.height((58 * minOf(offer.files.size, 3)).dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(
                        count = offer.files.size,
                        contentType = TransferContentType(TransferNullContentType, offer.files)
                    ) { index -> TransferContent(offer.files)(this, index) }
                }
            }
        }
        )
    }
}

/**
 * Draws a ring with a centre label for one progress value. The ring is indeterminate when the size
 * is unknown, filled from the byte ratio otherwise, and full on success. diameter also picks the
 * label text size.
 */
@Composable
fun CircularTransferProgress(
    progress: TransferProgress,
    completeText: String,
    diameter: Dp = 120.dp
) {
    val isComplete = progress.status == TransferStatus.SUCCESS
    val isError = progress.status in setOf(
        TransferStatus.ERROR,
        TransferStatus.REJECTED,
        TransferStatus.CANCELLED
    )
    // A missing or non-positive total is treated as unknown, which also keeps the division below
    // from dividing by zero.
    val total = progress.totalBytes?.takeIf { it > 0L }
    // Example: 250 of 1000 bytes gives 0.25. coerceIn caps an overshoot such as 1200 of 1000 at 1.
    // Success forces 1 even when the total is unknown.
    val value = when {
        isComplete -> 1f
        total != null -> (progress.transferredBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
        else -> 0f
    }
    val progressColor = MaterialTheme.colorScheme.primary
    val completeColor = MaterialTheme.colorScheme.tertiary
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth()
    ) {
        Box(
            modifier = Modifier.size(diameter),
            contentAlignment = Alignment.Center
        ) {
            when {
                // The spinning indicator is used only while the size is unknown and the transfer
                // has not ended. A failed transfer with unknown size shows an empty determinate
                // ring instead.
                total == null && !isComplete && !isError -> {
                    CircularProgressIndicator(
                        modifier = Modifier.fillMaxSize(),
                        strokeWidth = 5.dp,
                        color = progressColor
                    )
                }
                else -> {
                    CircularProgressIndicator(
                        progress = { value },
                        modifier = Modifier.fillMaxSize(),
                        strokeWidth = 5.dp,
                        color = if (isComplete) completeColor else progressColor,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
            // The percentage is truncated, so 0.256 shows "25 %". The label uses the larger
            // headline style once diameter reaches 160dp, and the default 120dp uses titleLarge.
            Text(
                when {
                    isComplete -> "✓"
                    isError -> "!"
                    total != null -> "${(value * 100f).toInt()} %"
                    else -> "···"
                },
                style = if (diameter >= 160.dp) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = when {
                    isComplete -> completeColor
                    isError -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurface
                }
            )
        }
        // The caption under the ring appears only on success, in the same colour as the finished
        // ring.
        if (isComplete) {
            Spacer(Modifier.height(10.dp))
            Text(
                completeText,
                style = MaterialTheme.typography.titleSmall,
                color = completeColor
            )
        }
    }
}

/**
 * Outlined button that changes to a filled primary look with a thicker border while focused, so
 * the focused choice is visible during keyboard or D-pad navigation.
 */
@Composable
private fun FocusAwareDialogButton(
    text: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null
) {
    // Holds the latest focus state from onFocusChanged. Colours and border are derived from it on
    // recomposition.
    val focused = remember { mutableStateOf(false) }
    val inputModeManager = LocalInputModeManager.current
    val inputMode = inputModeManager.inputMode
    // Give the button focus automatically when navigating with a keyboard or D-pad
    LaunchedEffect(focusRequester, inputMode) {
        // Only a button given a requester is focused automatically. The effect runs again when the
        // input mode changes, e.g. from touch to keyboard.
        if (inputMode == InputMode.Keyboard) {
            focusRequester?.requestFocus()
        }
    }
    // Without a requester, the button gets no auto-focus but can still receive focus by
    // navigation.
    val modifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier
    val buttonModifier = modifier
        .onFocusChanged {
            focused.value = it.isFocused
        }
        .focusOutline()
    val isFocused = focused.value
    OutlinedButton(
        onClick = onClick,
        modifier = buttonModifier,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
            contentColor = if (isFocused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
        ),
        border = BorderStroke(
            if (isFocused) 3.dp else 1.dp,
            if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
        )
    ) {
        Text(text)
    }
}

/**
 * Maps every status to a line of text. ERROR prefers the transfer's own message over the generic
 * failure text.
 */
@Composable
fun transferStatusText(progress: TransferProgress): String = when (progress.status) {
    TransferStatus.WAITING_FOR_ACCEPTANCE -> stringResource(R.string.receive_waiting)
    TransferStatus.TRANSFERRING -> stringResource(
        R.string.receiving_status,
        progress.currentFileName ?: stringResource(R.string.unknown_file)
    )
    TransferStatus.SUCCESS -> stringResource(R.string.done_title)
    TransferStatus.REJECTED -> stringResource(R.string.transfer_rejected)
    TransferStatus.CANCELLED -> stringResource(R.string.transfer_cancelled)
    TransferStatus.ERROR -> progress.message ?: stringResource(R.string.transfer_failed)
}

@Composable
fun TransferMetricsRow(progress: TransferProgress) {
    // One tracker per shown transfer; each new byte count is one sample.
    val tracker = remember { TransferRateTracker() }
    // Keyed on both byte counts, so sample runs once per change rather than on every
    // recomposition, and a repeated value adds no sample.
    val metrics = remember(progress.transferredBytes, progress.totalBytes) {
        tracker.sample(progress.transferredBytes, progress.totalBytes)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Speed is truncated to whole bytes before formatting; "– /s" is shown while the tracker
        // has no rate yet.
        Text(
            metrics.bytesPerSecond?.let { "${formatFileSize(it.toLong())}/s" } ?: "– /s",
            style = MaterialTheme.typography.bodyMedium
        )
        if (progress.status == TransferStatus.TRANSFERRING) {
            // Remaining seconds shown as m:ss, e.g. 125 gives "2:05 kvar". Minutes are not capped,
            // so 3725 gives "62:05". Blank when there is no estimate, and hidden after success.
            Text(
                metrics.remainingSeconds?.let { "%d:%02d kvar".format(it / 60, it % 60) } ?: "",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Shows "transferred of total". A null total uses a placeholder string, while a zero total is
 * still formatted as a size, unlike the ring, which treats zero as unknown.
 */
@Composable
fun TransferBytesText(progress: TransferProgress) {
    Text(
        stringResource(
            R.string.transfer_bytes,
            formatFileSize(progress.transferredBytes),
            progress.totalBytes?.let(::formatFileSize) ?: stringResource(R.string.unknown_size)
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
