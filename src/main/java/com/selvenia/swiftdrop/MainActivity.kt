/*
 * Hosts the screen that drives a shared TransferRuntime. onCreate obtains the runtime, imports any
 * share intent, and renders PeerHopperScreen and the transfer dialogs from the runtime's
 * properties, routing user actions back to runtime methods. onStart and onStop attach and detach
 * the activity under one owner token, and the reception session ends only when the activity truly
 * finishes. Permission and document-picker launchers are registered as fields and pass their
 * results to the runtime. Top-level helpers build a view intent for a received file and format
 * byte counts.
 */
package com.selvenia.swiftdrop

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.key
import com.selvenia.swiftdrop.transfer.ReceivedFile
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferStatus
import com.selvenia.swiftdrop.ui.theme.SwiftdropTheme
import java.util.Locale

fun createReceivedFileViewIntent(context: Context, file: ReceivedFile): Intent {
    // Trimming lets a declared type padded with spaces still count as usable instead of falling
    // back.
    val declaredMime = file.mimeType.trim()
    // Fall back to the extension's type when the declared one is missing, generic or malformed
    val viewMime = if (
        declaredMime.isEmpty() ||
        declaredMime.equals("application/octet-stream", true) ||
        declaredMime == "*/*" ||
        '/' !in declaredMime
    ) {
        val extension = file.displayName.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase(Locale.ROOT)
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    } else declaredMime
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(file.uri, viewMime)
        // Putting the uri in clipData as well as data lets the read grant below reach the viewing
        // app through either route.
        clipData = ClipData.newUri(context.contentResolver, file.displayName, file.uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/**
 * Uses decimal units with steps of 1000, and values under 1000, negatives included, print as plain
 * bytes. The loop always divides at least once and stops at TB. For example, 1_500_000 becomes
 * 1500 kB and then 1.5 MB, and 12_345_678 prints as "12 MB".
 */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1_000) return "$bytes B"
    val units = arrayOf("kB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = -1
    do {
        value /= 1_000
        unit++
    } while (value >= 1_000 && unit < units.lastIndex)
    // One decimal is shown below 10 and none from 10 up. Locale.ROOT keeps the decimal separator a
    // dot on every device locale.
    val decimals = if (value >= 10) 0 else 1
    return String.format(Locale.ROOT, "%.${decimals}f %s", value, units[unit])
}

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate; setContent and the lifecycle hooks read it after that.
     */
    private lateinit var runtime: TransferRuntime
    /**
     * A single identity object passed to both attach and detach so the runtime can pair the two
     * calls.
     */
    private val owner = Any()

    /**
     * Launchers must be registered before the activity starts, hence field initializers. A denial
     * is surfaced as the discovery error text.
     */
    private val localNetworkPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            runtime.makeDeviceDiscoverable()
        } else {
            runtime.discoveryError = getString(R.string.find_devices_permission)
        }
    }

    /**
     * The result is ignored; the request is only a prompt.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * OpenDocument yields null when the user backs out, so only a chosen document reaches
     * chooseFile.
     */
    private val documentPickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            runtime.chooseFile(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        runtime = TransferRuntime.get(applicationContext)
        // Imports only on first creation, so recreation after a configuration change doesn't
        // import the same share intent again.
        if (savedInstanceState == null) runtime.importShare(intent)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, and it is requested only if
        // not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            SwiftdropTheme(darkTheme = false, dynamicColor = false) {
                val activeReceptionSession = runtime.receivingSessionModel.session
                val activeReceptionStatus = runtime.receivingSessionModel.status
                // Back is intercepted only with no incoming offer and with files chosen, a code
                // join running or send progress present. senderBackAction picks among cancelling,
                // clearing or keeping the files.
                BackHandler(runtime.incomingOffer == null && (runtime.sharedFiles.isNotEmpty() || runtime.isJoiningCode || runtime.sendProgress != null)) {
                    when (senderBackAction(runtime.isJoiningCode, runtime.sendProgress?.status)) {
                        SenderBackAction.CANCEL_TRANSFER -> runtime.cancelSend()
                        SenderBackAction.CANCEL_JOIN -> runtime.cancelCodeJoin()
                        SenderBackAction.CLEAR_FILES -> runtime.resetSend(clearFiles = true)
                        SenderBackAction.KEEP_FILES -> runtime.resetSend(clearFiles = false)
                    }
                }
                PeerHopperScreen(
                    sharedFiles = runtime.sharedFiles,
                    devices = runtime.nearbyDevices,
                    sendProgress = runtime.sendProgress,
                    selectedRecipientName = runtime.selectedDevice?.name,
                    enteredCode = runtime.enteredCode,
                    onEnterCode = { value ->
                        runtime.enteredCode = value.filter { it in '0'..'9' }.take(6)
                        runtime.internetError = null
                    },
                    internetError = runtime.internetError,
                    isJoiningCode = runtime.isJoiningCode,
                    sentInternetCode = activeReceptionSession?.code,
                    receivedInternetStatus = activeReceptionStatus,
                    onRetryInternetReception = runtime.receivingSessionModel::retry,
                    onPickFiles = ::openDocumentPicker,
                    onSelectDevice = runtime::selectRecipient,
                    onJoinWithCode = runtime::joinWithCodeAndSend,
                    onCancelSend = {
                        if (senderTransferActive(runtime.sendProgress?.status)) runtime.cancelSend() else runtime.cancelCodeJoin()
                    },
                    onReset = { runtime.resetSend(true) },
                    onResetForFileSwitch = { runtime.resetSend(false) },
                    discoveryError = runtime.discoveryError,
                    onMakeDiscoverable = ::makeDeviceDiscoverable,
                    isPairedDevice = { device ->
                        // Touch trustRevision so this re-reads after a forget/trust change.
                        runtime.trustRevision
                        runtime.isPaired(device)
                    },
                    onForgetDevice = runtime::forgetDevice,
                    isAlreadyTrusted = runtime::isKnownPeer,
                    webStatus = runtime.receivingSessionModel.webStatus,
                )

                // Dismissing the question dialog counts as a rejection.
                runtime.webQuestion?.let { question ->
                    AlertDialog(
                        onDismissRequest = { runtime.answerWeb(question, false) },
                        confirmButton = {
                            TextButton(
                                onClick = { runtime.answerWeb(question, true) },
                                content = ComposableSingletonsMainActivityKt.approveText
                            )
                        },
                        dismissButton = {
                            TextButton(
                                onClick = { runtime.answerWeb(question, false) },
                                content = ComposableSingletonsMainActivityKt.rejectText
                            )
                        },
                        title = { Text(question.title) },
                        text = { Text(question.message) },
                    )
                }
                // A plain message dialog appears only with no open question and no transfer
                // screen, since the transfer screen shows the same message as its error.
                runtime.webMessage?.takeIf {
                    runtime.webQuestion == null && !runtime.webTransferVisible
                }?.let { message ->
                    AlertDialog(
                        onDismissRequest = runtime::dismissWebMessage,
                        confirmButton = {
                            TextButton(
                                onClick = runtime::dismissWebMessage,
                                content = ComposableSingletonsMainActivityKt.closeText
                            )
                        },
                        dismissButton = {
                            TextButton(
                                onClick = runtime::cancelWebReceive,
                                content = ComposableSingletonsMainActivityKt.cancelTransferText
                            )
                        },
                        title = ComposableSingletonsMainActivityKt.webReceivingTitle,
                        text = { Text(message) },
                    )
                }
                if (runtime.webTransferVisible && runtime.webQuestion == null) {
                    // Keying on the transfer id discards the screen's remembered state when a new
                    // web transfer begins.
                    key(runtime.webTransferId) {
                        runtime.receiveProgress?.let { progress ->
                            WebTransferScreen(
                                progress = progress,
                                files = runtime.webTransferFiles,
                                error = runtime.webMessage,
                                onCancel = runtime::cancelWebReceive,
                                onDismiss = runtime::dismissWebTransfer,
                            )
                        }
                    }
                }

                runtime.pendingVerification?.let { pending ->
                    VerificationDialog(
                        request = pending.request,
                        onTrust = { runtime.respondToVerification(pending, true) },
                        onCancel = { runtime.respondToVerification(pending, false) },
                    )
                }

                runtime.incomingOffer?.let { offer ->
                    IncomingTransferDialog(
                        offer = offer,
                        progress = runtime.receiveProgress ?: TransferProgress(
                            status = TransferStatus.WAITING_FOR_ACCEPTANCE,
                        ),
                        receivedFiles = runtime.receivedFiles,
                        onAccept = { runtime.acceptIncoming(offer) },
                        onReject = { runtime.rejectIncoming(offer) },
                        onCancel = {
                            if (runtime.incomingOffer?.id == offer.id) runtime.cancelIncoming()
                        },
                        onOpen = ::openReceivedFile,
                        onDismiss = {
                            if (runtime.incomingOffer?.id == offer.id) runtime.dismissIncoming()
                        },
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with detach in onStop using the same owner, so the runtime sees the activity only
        // while it is started.
        runtime.attach(owner)
    }

    override fun onStop() {
        runtime.detach(owner)
        super.onStop()
    }

    override fun onDestroy() {
        // Skips configuration-change recreation, so rotating the screen keeps the reception
        // session alive.
        if (isFinishing && !isChangingConfigurations) {
            runtime.endReceptionSession()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new share is refused while a transfer or offer is in progress, and the previous intent
        // stays current.
        if (runtime.active || runtime.incomingOffer != null) {
            Toast.makeText(this, R.string.finish_transfer_first, Toast.LENGTH_SHORT).show()
            return
        }
        // setIntent makes getIntent return this share, so later reads see it rather than the
        // launch intent.
        setIntent(intent)
        runtime.importShare(intent)
    }

    private fun makeDeviceDiscoverable() {
        if (runtime.hasLocalNetworkAccess()) {
            runtime.makeDeviceDiscoverable()
        } else if (Build.VERSION.SDK_INT >= 37) {
            localNetworkPermissionLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK")
        }
    }

    private fun openDocumentPicker() {
        if (runtime.active || runtime.incomingOffer != null) return
        documentPickerLauncher.launch(arrayOf("*/*"))
    }

    private fun openReceivedFile(file: ReceivedFile) {
        try {
            startActivity(createReceivedFileViewIntent(this, file))
        } catch (_: Exception) {
            Toast.makeText(this, R.string.no_app_for_file, Toast.LENGTH_LONG).show()
        }
    }
}
