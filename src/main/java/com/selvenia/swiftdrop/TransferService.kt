/*
 * Runs transfers as a foreground service whose notification mirrors TransferRuntime's
 * notificationProgress. onCreate sets up the notification channel and publishes the instance in
 * current. onStartCommand promotes the service to the foreground on each start. refresh posts the
 * notification again with the latest progress, and onDestroy clears current only if it still
 * points at this instance. start is the entry point: it passes the outgoing file URIs along with
 * the intent.
 */
package com.selvenia.swiftdrop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.selvenia.swiftdrop.transfer.TransferStatus

/**
 * Foreground service that keeps transfers alive while any lease is held, with a notification
 * showing the runtime's notificationProgress.
 */
class TransferService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Android 8 and later require a channel before posting; IMPORTANCE_LOW shows the progress
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.transfer_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        // current lets refresh callers find the running instance without binding.
        current = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the foreground type must be passed, and it must be a type
            // declared for this service in the manifest.
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The identity check keeps a late onDestroy from an older instance from clearing a newer
        // one.
        if (current === this) current = null
        super.onDestroy()
    }

    fun refresh() {
        // Reusing the same id replaces the foreground notification rather than adding a second
        // one.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    }

    private fun notification(): Notification {
        val progress = TransferRuntime.get(this).notificationProgress
        // A total of zero or an unknown total becomes null, which makes the progress bar
        // indeterminate and avoids dividing by zero.
        val total = progress?.totalBytes?.takeIf { it > 0 }
        // For example, 250 of 1000 bytes gives 25; coerceIn caps a transferred count above the
        // total at 100.
        val percent = total?.let { (progress.transferredBytes * 100 / it).toInt().coerceIn(0, 100) }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
        when (progress?.status) {
            TransferStatus.TRANSFERRING -> builder
                .setContentText(getString(
                    R.string.transfer_notification_progress,
                    progress.currentFileName ?: getString(R.string.unknown_file),
                    percent ?: 0
                ))
                .setProgress(100, percent ?: 0, percent == null)
            TransferStatus.SUCCESS ->
                builder.setContentText(getString(R.string.transfer_notification_complete))
            else -> builder.setContentText(getString(R.string.transfer_notification_preparing))
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "transfers"
        private const val NOTIFICATION_ID = 1

        /**
         * Volatile makes a change to current visible to threads other than the main thread that
         * sets it.
         */
        @Volatile
        var current: TransferService? = null
            private set

        /** The files being sent travel with the intent, so the service keeps read access to them. */
        fun start(context: Context, uris: List<Uri>) {
            val intent = Intent(context, TransferService::class.java)
            if (uris.isNotEmpty()) {
                // The first URI starts the ClipData and the rest are added as items, so the read
                // grant below covers every file.
                intent.clipData = ClipData.newRawUri("", uris.first()).apply {
                    uris.drop(1).forEach { addItem(ClipData.Item(it)) }
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // startForegroundService requires the service to call startForeground soon after,
            // which onStartCommand does on each start.
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
