/*
 * Schedules, shows and tracks a "rate the app" notification. Calling showNotificationDelayed
 * enqueues a one-time WorkManager job, and that job later reaches showNotification through the
 * application's rateManager(). The notification offers a content tap and two answer actions, each
 * opening NewCameraActivity with its own dialog intent. Swiping the notification away fires a
 * private broadcast that this instance's receiver turns into an analytics event. Constructing the
 * manager creates the channel and registers that receiver, so the swipe event is only logged while
 * an instance exists.
 */
package com.veltedor.cameraui.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.veltedor.cameraui.App
import com.veltedor.cameraui.NewCameraActivity
import com.veltedor.cameraui.R
import com.veltedor.cameraui.ex.logEvent
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.concurrent.TimeUnit

class RateNotificationManager(private val context: Context) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The package name is prefixed so the action string is specific to this app.
     */
    private val cancelAction = "${context.packageName}$CANCEL_ACTION"
    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logCancelEvent()
        }
    }

    private val firebaseAnalytics by lazy { FirebaseAnalytics.getInstance(context) }

    /**
     * The channel must exist before notify() on API 26+. The receiver must be registered before
     * any delete intent can fire.
     */
    init {
        createNotificationChannel()
        context.registerReceiver(cancelReceiver, IntentFilter(cancelAction))
    }

    private fun logCancelEvent() {
        firebaseAnalytics.logEvent("rate_ntf_swipe")
    }

    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26, so the channel is created only when
        // Compatibility.hasO() is true. The channel's sound is turned off.
        if (Compatibility.hasO()) {
            val name = context.getString(R.string.call_channel_name)
            val description = context.getString(R.string.call_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            NotificationChannel(CHANNEL_ID, name, importance).apply {
                this.description = description
                setSound(null, null)
                notificationManager.createNotificationChannel(this)
            }
        }
    }

    fun showNotification() {
        SettingsController.with(context).writeNotificationTime()

        // Each PendingIntent uses a distinct request code (100–103). This keeps the system from
        // merging the intents. FLAG_CANCEL_CURRENT replaces any earlier intent that has the same
        // code.
        val intentCommon =
            PendingIntent.getActivity(
                context,
                100,
                NewCameraActivity.commonDialogIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT
            )

        val intentPositive = PendingIntent.getActivity(
            context,
            101,
            NewCameraActivity.positiveDialogIntent(context),
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val intentNegative = PendingIntent.getActivity(
            context,
            102,
            NewCameraActivity.negativeDialogIntent(context),
            0
        )
        val intentCancel = PendingIntent.getBroadcast(
            context,
            103,
            Intent(cancelAction),
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        val notification =
            NotificationCompat.Builder(
                context,
                CHANNEL_ID
            ).run {
                priority = NotificationCompat.PRIORITY_HIGH
                setSmallIcon(R.mipmap.ic_launcher)
                setContentTitle(context.getString(R.string.rate_dialog__page_1__question))
                setOngoing(false)
                setAutoCancel(true)

                setContentIntent(intentCommon)
                addAction(
                    NotificationCompat.Action(
                        -1,
                        context.getString(R.string.rate_dialog__page_1__answer_happy),
                        intentPositive
                    )
                )
                addAction(
                    NotificationCompat.Action(
                        -1,
                        context.getString(R.string.rate_dialog__page_1__answer_unhappy),
                        intentNegative
                    )
                )

                // Runs when the user dismisses the notification and broadcasts cancelAction to
                // cancelReceiver, which logs "rate_ntf_swipe".
                setDeleteIntent(intentCancel)

                build()
            }

        firebaseAnalytics.logEvent("rate_ntf_show")

        // A fixed ID means a repeated call replaces the visible notification rather than stacking
        // a second one. cancelNotification removes it by the same ID.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun showNotificationDelayed() {
        // Nothing is scheduled when SettingsController says the notification is not needed.
        if (!SettingsController.with(context).isNeedToShowNotification()) return

        val constraints = Constraints.Builder()
        // The idle constraint is set only on API 23+. The work then runs about three minutes after
        // enqueueing, whether or not the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            constraints.setRequiresDeviceIdle(false)
        }
        val request = OneTimeWorkRequest.Builder(RateNotificationTask::class.java)
            .setConstraints(constraints.build())
            .setInitialDelay(3, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    fun cancelAll() {
        // This cancels every WorkManager request of the app, not just the rate notification task.
        WorkManager.getInstance(context).cancelAllWork()
    }

    fun cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Runs on WorkManager's background thread. It uses the manager held by App rather than the
     * instance that scheduled it, and it always reports success.
     */
    class RateNotificationTask(context: Context, params: WorkerParameters) :
        Worker(context, params) {
        override fun doWork(): Result {
            App.app(applicationContext).rateManager().showNotification()
            return Result.success()
        }
    }

    companion object {
        private const val CANCEL_ACTION = ".RateNotificationManager.CANCEL_ACTION"
        private const val CHANNEL_ID = "photo2pdf_notification_channel_"
        private const val NOTIFICATION_ID = 1001
    }
}
