/*
 * Checks that taking a lease starts TransferService and that its single notification follows the
 * progress of the leased transfer. startedService takes the start intent Robolectric recorded,
 * checks that it names TransferService and runs it through create and startCommand. shown stores a
 * progress on the send or receive side, refreshes the notification and renders title, text and
 * progress bar as one string to compare. Releasing the last lease must stop the service, and a
 * later send lease starts it again. The runtime singleton is cleared after each test.
 */
package com.selvenia.swiftdrop

import android.app.Notification
import android.app.NotificationManager
import com.selvenia.swiftdrop.transfer.TransferProgress
import com.selvenia.swiftdrop.transfer.TransferStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TransferServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken while the test object is built, so each test gets the runtime that forgetRuntime
     * clears afterwards.
     */
    private val runtime = TransferRuntime.get(app)

    @After fun forgetRuntime() =
        TransferRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /** The service the lease asked Android to start, run as Android would. */
    private fun startedService(): ServiceController<TransferService> {
        // The most recent start request; null if no lease asked for the service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(TransferService::class.java.name, intent?.component?.className)
        return Robolectric.buildService(TransferService::class.java, intent).create().startCommand(0, 1)
    }

    private fun shown(progress: TransferProgress? = null, send: Boolean = false): String {
        if (progress != null) {
            if (send) runtime.sendProgress = progress else runtime.receiveProgress = progress
            runtime.refreshNotification()
        }
        // single also proves there is exactly one notification.
        val extras = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
        // An indeterminate bar renders as [busy], a bar with a positive maximum as [progress/max],
        // and no bar as nothing.
        val bar = when {
            extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) -> " [busy]"
            extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 -> " [${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}]"
            else -> ""
        }
        return "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}$bar"
    }

    @Test fun leaseStartsTheServiceWhoseNotificationFollowsThatTransfersProgress() {
        runtime.activityStarted = true
        assertTrue(runtime.acquire("receive:1"))
        val receiving = startedService()
        // Before any progress is stored, the notification shows a preparing text.
        assertEquals("SwiftDrop: Förbereder överföring…", shown())
        // A send progress is stored without a refresh; the next check shows the receive progress
        // instead, so the notification follows the receive:1 lease.
        runtime.sendProgress = TransferProgress(TransferStatus.TRANSFERRING, "annat.pdf", 1, 2)
        // 50 of 200 bytes gives 25 %, and the bar is scaled to 25 of 100.
        assertEquals("SwiftDrop: semester.jpg – 25 % [25/100]", shown(TransferProgress(TransferStatus.TRANSFERRING, "semester.jpg", 50, 200)))
        // A null name falls back to a fixed text, and a null total gives 0 % with an indeterminate
        // bar.
        assertEquals("SwiftDrop: Okänd fil – 0 % [busy]", shown(TransferProgress(TransferStatus.TRANSFERRING, null, 50, null)))
        // On success the text changes and no bar is shown.
        assertEquals("SwiftDrop: Överföringen är klar", shown(TransferProgress(TransferStatus.SUCCESS, transferredBytes = 200, totalBytes = 200)))

        // The last lease gone, the service stops (no screen: the code host stays paused); a send then shows its own progress.
        runtime.activityStarted = false
        runtime.release("receive:1")
        // Releasing the last lease with no activity started stops the service.
        assertEquals(TransferService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // destroy ends the old service as Android would before a new one starts.
        receiving.destroy()
        runtime.activityStarted = true
        assertTrue(runtime.acquire("send"))
        startedService()
        // 5 of 10 bytes gives 50 % on the send side.
        assertEquals("SwiftDrop: rapport.pdf – 50 % [50/100]", shown(TransferProgress(TransferStatus.TRANSFERRING, "rapport.pdf", 5, 10), send = true))
    }
}
