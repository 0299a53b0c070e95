/*
 * Applies sender transfer callbacks to shared runtime state on the UI thread, each tagged with the
 * generation it was created for, so that callbacks from a superseded send are ignored.
 */
package com.selvenia.swiftdrop

import com.selvenia.swiftdrop.transfer.TransferClient
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.VerificationRequest

internal class SenderTransferListener(
    private val runtime: TransferRuntime,
    private val generation: Long,
) : TransferClient.Listener {
    override fun onTransferEnded() {
        runtime.runOnUiThread {
            // A listener from an older send must not clear the running flag or release the "send"
            // lease held by a newer one.
            if (generation != runtime.senderOwnerGeneration) return@runOnUiThread
            runtime.senderRunning = false
            runtime.release("send")
            runtime.refreshPresence()
        }
    }

    override fun onProgress(progress: TransferProgress) {
        // Checked here to avoid posting stale work, and checked again inside the posted block
        // because the state can change before it runs.
        if (!runtime.senderUiUpdatesEnabled || generation != runtime.senderPresentationGeneration) {
            return
        }
        runtime.runOnUiThread {
            if (
                !runtime.senderUiUpdatesEnabled ||
                generation != runtime.senderPresentationGeneration
            ) {
                return@runOnUiThread
            }
            runtime.sendProgress = progress
            // Once progress reaches a status that is not active, further UI updates stop and any
            // pending verification prompt is discarded.
            if (!senderTransferActive(progress.status)) {
                runtime.senderUiUpdatesEnabled = false
                runtime.pendingVerification = null
            }
            runtime.refreshNotification()
        }
    }

    override fun onVerificationRequired(request: VerificationRequest) {
        if (!runtime.senderUiUpdatesEnabled || generation != runtime.senderPresentationGeneration) {
            return
        }
        runtime.runOnUiThread {
            if (
                !runtime.senderUiUpdatesEnabled ||
                generation != runtime.senderPresentationGeneration
            ) {
                return@runOnUiThread
            }
            runtime.pendingVerification =
                PendingVerification(request, outgoing = true)
        }
    }

    override fun onTrustChanged(discoveryId: String) {
        runtime.runOnUiThread {
            runtime.trustRevision += 1
            runtime.lanPresence.invalidate(discoveryId)
            // Trust changes bump the revision and invalidate presence for any generation, but only
            // the current send's outgoing prompt is cleared.
            if (
                generation == runtime.senderPresentationGeneration &&
                runtime.pendingVerification?.outgoing == true
            ) {
                runtime.pendingVerification = null
            }
        }
    }
}
