/*
 * Builds the sender's home screen as one scrolling list: this device's receiving-code card, then
 * the chosen files, then a section that depends on the sender stage. senderUiStage works out that
 * stage from the files, the joining flag and the send progress. The stage decides whether the list
 * ends with the file picker and recipient choices, a progress section or a result section. The
 * screen keeps no state of its own: every value arrives as a parameter and every user action
 * leaves through a callback, so the caller owns the whole send flow.
 */
package com.selvenia.swiftdrop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvenia.swiftdrop.discovery.SwiftDropDevice
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferStatus

@Composable
fun PeerHopperScreen(
    sharedFiles: List<SharedFile>,
    devices: List<SwiftDropDevice>,
    sendProgress: TransferProgress?,
    selectedRecipientName: String?,
    enteredCode: String,
    onEnterCode: (String) -> Unit,
    internetError: String?,
    isJoiningCode: Boolean,
    sentInternetCode: String?,
    receivedInternetStatus: ReceivingSessionStatus,
    onRetryInternetReception: () -> Unit,
    onPickFiles: () -> Unit,
    onSelectDevice: (SwiftDropDevice) -> Unit,
    onJoinWithCode: (String) -> Unit,
    onCancelSend: () -> Unit,
    onReset: () -> Unit,
    onResetForFileSwitch: () -> Unit,
    discoveryError: String?,
    onMakeDiscoverable: () -> Unit,
    isPairedDevice: (SwiftDropDevice) -> Boolean,
    onForgetDevice: (SwiftDropDevice) -> Unit,
    isAlreadyTrusted: (SwiftDropDevice) -> Boolean,
    webStatus: String,
) {
    // The stage is worked out again on each recomposition, so it always follows the latest files
    // and progress passed in.
    val stage = senderUiStage(sharedFiles, isJoiningCode, sendProgress)
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // systemBarsPadding keeps items out from under the status and navigation bars, and
            // spacedBy puts 16dp between items.
            LazyColumn(
                modifier = televisionContentModifier()
                    .fillMaxSize()
                    .systemBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                contentPadding = PaddingValues(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item(content = ComposableSingletonsPeerHopperScreenKt.headerItem)
                item {
                    // This card is added whatever the stage is, so the device's own receiving code
                    // stays visible while it is sending.
                    ReceivingCodeCard(
                        code = sentInternetCode,
                        status = receivedInternetStatus,
                        webStatus = webStatus,
                        onRetry = onRetryInternetReception
                    )
                }
                // With no files yet, the list offers the pick button; once files exist, a title
                // counting them takes its place.
                if (stage == SenderUiStage.FILE) {
                    item {
                        Button(
                            onClick = onPickFiles,
                            modifier = actionButtonModifier().height(56.dp),
                            shape = RoundedCornerShape(16.dp),
                            content = ComposableSingletonsPeerHopperScreenKt.chooseFilesText
                        )
                    }
                } else item {
                    Text(
                        text = if (sharedFiles.size == 1) {
                            stringResource(R.string.selected_files_title)
                        } else {
                            stringResource(R.string.selected_files_title_many, sharedFiles.size)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Each file gets one card, keyed by its uri string so a card keeps its item state
                // when the list changes; LazyColumn keys must be unique, so the same uri must not
                // appear twice.
                items(
                    count = sharedFiles.size,
                    key = ItemKeyAt({ file -> file.uri.toString() }, sharedFiles),
                    contentType = ItemContentTypeAt(NullContentType, sharedFiles),
                    itemContent = sharedFileItems(sharedFiles)
                )
                when (stage) {
                    SenderUiStage.FILE, SenderUiStage.RECIPIENT -> {
                        // In FILE the pick button is already at the top, so only RECIPIENT, which
                        // already has files, adds a button to change them.
                        if (stage == SenderUiStage.RECIPIENT) item {
                            OutlinedButton(
                                onClick = onPickFiles,
                                modifier = actionButtonModifier(),
                                content = ComposableSingletonsPeerHopperScreenKt.changeFileText
                            )
                        }
                        // Recipient choices appear in both FILE and RECIPIENT, so devices, pairing
                        // actions and code entry are usable before any file is chosen.
                        item {
                            RecipientChoices(
                                devices = devices,
                                onSelect = onSelectDevice,
                                isTrusted = isPairedDevice,
                                onForget = onForgetDevice,
                                code = enteredCode,
                                onCodeChange = onEnterCode,
                                codeError = internetError,
                                onJoinWithCode = onJoinWithCode,
                                discoveryError = discoveryError,
                                onRetryDiscovery = onMakeDiscoverable,
                                isKnown = isAlreadyTrusted
                            )
                        }
                    }
                    // Both stages share one section, and SendProgressSection picks its content
                    // from the progress status.
                    SenderUiStage.CONNECTING, SenderUiStage.TRANSFER -> item {
                        SendProgressSection(
                            progress = sendProgress,
                            recipientName = selectedRecipientName,
                            onCancel = onCancelSend
                        )
                    }
                    // senderUiStage reaches RESULT only when sendProgress is not null; the check
                    // gives Kotlin the non-null type.
                    SenderUiStage.RESULT -> if (sendProgress != null) item {
                        SendResultSection(
                            progress = sendProgress,
                            recipientName = selectedRecipientName,
                            onDone = onReset,
                            onChooseRecipientAgain = onResetForFileSwitch,
                            onChooseAnotherFile = {
                                onResetForFileSwitch()
                                onPickFiles()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows a file's name, cut to two lines, and its formatted size, with fixed texts when either is
 * null.
 */
@Composable
fun SharedFileCard(file: SharedFile) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = file.displayName ?: stringResource(R.string.unknown_file),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Text(
                text = file.sizeBytes?.let(::formatFileSize) ?: stringResource(R.string.unknown_size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * The first matching rule wins. With no files the stage is FILE even if progress exists. With
 * files, TRANSFERRING gives TRANSFER, and joining by code or WAITING_FOR_ACCEPTANCE gives
 * CONNECTING. No progress gives RECIPIENT, and any other status, such as SUCCESS or REJECTED,
 * gives RESULT.
 */
private fun senderUiStage(
    sharedFiles: List<SharedFile>,
    isJoiningCode: Boolean,
    sendProgress: TransferProgress?
): SenderUiStage = when {
    sharedFiles.isEmpty() -> SenderUiStage.FILE
    sendProgress?.status == TransferStatus.TRANSFERRING -> SenderUiStage.TRANSFER
    isJoiningCode || sendProgress?.status == TransferStatus.WAITING_FOR_ACCEPTANCE -> SenderUiStage.CONNECTING
    sendProgress == null -> SenderUiStage.RECIPIENT
    else -> SenderUiStage.RESULT
}

// The item content the compiler makes for items(sharedFiles) { file -> SharedFileCard(file) }.
private fun sharedFileItems(files: List<SharedFile>): @Composable LazyItemScope.(Int) -> Unit =
    composedLambda(composableLambdaInstance(802480018, true, ItemContent(files)))

// A plain checkcast: a cast with `as` would check the arity of the first FunctionN the value implements.
@Suppress("UNCHECKED_CAST")
private fun <T> composedLambda(lambda: Any): T = lambda as T

/**
 * Shows this device's receiving code, the session status and, when available, the web status, with
 * a retry button on error.
 */
@Composable
private fun ReceivingCodeCard(
    code: String?,
    status: ReceivingSessionStatus,
    webStatus: String,
    onRetry: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.your_code),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Until a code exists, a "preparing" text in a smaller style stands in place of the
            // large formatted code.
            Text(
                code?.let(::formatReceivingCode) ?: stringResource(R.string.receiving_code_preparing),
                style = if (code != null) MaterialTheme.typography.displaySmall else MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                androidHomeStatus(status, webStatus),
                style = MaterialTheme.typography.bodyMedium
            )
            // The extra web status line is shown only when webAccessAvailable allows it for the
            // current status.
            if (webAccessAvailable(status)) {
                Text(
                    webStatus,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // On ERROR the retry button is always shown, but the failure text only appears when no
            // code was ever received.
            if (status == ReceivingSessionStatus.ERROR) {
                if (code == null) {
                    Text(
                        stringResource(R.string.receive_code_failed),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.focusOutline(),
                    content = ComposableSingletonsPeerHopperScreenKt.tryAgainText
                )
            }
        }
    }
}

/**
 * progress may be null, for example while a code is still being joined; null and any status other
 * than TRANSFERRING or WAITING_FOR_ACCEPTANCE show the connecting text.
 */
@Composable
private fun SendProgressSection(
    progress: TransferProgress?,
    recipientName: String?,
    onCancel: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        RecipientHeading(recipientName)
        when (progress?.status) {
            TransferStatus.TRANSFERRING -> {
                CircularTransferProgress(progress = progress, completeText = stringResource(R.string.sent))
                Text(
                    stringResource(
                        R.string.sending_status,
                        progress.currentFileName ?: stringResource(R.string.unknown_file)
                    ),
                    style = MaterialTheme.typography.titleMedium
                )
                TransferBytesText(progress)
                TransferMetricsRow(progress)
            }
            TransferStatus.WAITING_FOR_ACCEPTANCE -> Text(stringResource(R.string.waiting_for_acceptance))
            else -> Text(stringResource(R.string.receive_connecting))
        }
        // The cancel button stays available in every sub-state, including while waiting for the
        // recipient to accept.
        OutlinedButton(
            onClick = onCancel,
            modifier = actionButtonModifier(),
            content = ComposableSingletonsPeerHopperScreenKt.cancelText
        )
    }
}

/**
 * Shows how a finished send ended, with three ways on: done, choose another recipient, or choose
 * another file.
 */
@Composable
private fun SendResultSection(
    progress: TransferProgress,
    recipientName: String?,
    onDone: () -> Unit,
    onChooseRecipientAgain: () -> Unit,
    onChooseAnotherFile: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        RecipientHeading(recipientName)
        CircularTransferProgress(progress = progress, completeText = stringResource(R.string.sent))
        // REJECTED and CANCELLED have fixed texts; any other non-success status shows the progress
        // message, or a generic failure text if there is none.
        if (progress.status != TransferStatus.SUCCESS) {
            Text(
                when (progress.status) {
                    TransferStatus.REJECTED -> stringResource(R.string.transfer_rejected)
                    TransferStatus.CANCELLED -> stringResource(R.string.transfer_cancelled)
                    else -> progress.message ?: stringResource(R.string.transfer_failed)
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Button(
            onClick = onDone,
            modifier = actionButtonModifier(),
            content = ComposableSingletonsPeerHopperScreenKt.doneText
        )
        OutlinedButton(
            onClick = onChooseRecipientAgain,
            modifier = actionButtonModifier(),
            content = ComposableSingletonsPeerHopperScreenKt.chooseRecipientAgainText
        )
        OutlinedButton(
            onClick = onChooseAnotherFile,
            modifier = actionButtonModifier(),
            content = ComposableSingletonsPeerHopperScreenKt.chooseAnotherFileText
        )
    }
}

/**
 * Shows nothing when no recipient name is known.
 */
@Composable
private fun RecipientHeading(recipientName: String?) {
    if (recipientName != null) {
        Text(
            stringResource(R.string.outgoing_to, recipientName),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
    }
}
