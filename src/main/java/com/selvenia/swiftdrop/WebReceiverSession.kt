/*
 * Runs a web receive through the worker and, whatever the outcome, closes the worker, clears the
 * runtime's web references, declines any open question, releases the "web" lease and ends the
 * legacy relay.
 */
package com.selvenia.swiftdrop

import android.util.Log

import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferStatus
import com.selvenia.swiftdrop.transport.CreatedRendezvousSession
import com.selvenia.swiftdrop.web.WebReceivingWorker

import java.util.concurrent.CancellationException

internal suspend fun TransferRuntime.runWebReceiver(
    worker: WebReceivingWorker,
    web: CreatedRendezvousSession,
    access: String,
    legacy: CreatedRendezvousSession,
) {
    try {
        worker.receive(web, access)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e("PeerHopper", "Web receiver cleanup failed")
        // A failure after success was recorded keeps the success; otherwise progress becomes
        // ERROR, and is created fresh if none existed.
        if (receiveProgress?.status != TransferStatus.SUCCESS) {
            receiveProgress = receiveProgress?.copy(status = TransferStatus.ERROR)
                ?: TransferProgress(TransferStatus.ERROR)
            webMessage = "Webbmottagningen avbröts. Försök igen."
        }
    } finally {
        runCatching { worker.close() }
        webWorker = null
        webReceiveJob = null
        webQuestion?.let { answerWeb(it, false) }
        runCatching { release("web") }
        receivingSessionModel.relayEnded(legacy)
    }
}
