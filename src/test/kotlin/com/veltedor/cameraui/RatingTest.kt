/*
 * Robolectric tests of the rating prompts: a background task queued when the camera screen is
 * left, the notification it shows, the dialogs that notification opens on the camera screen, and
 * the in-app review dialog. Whether each prompt is still due lives in the app settings, so the
 * cases also check that a prompt, once spent, does not come back.
 */
package com.veltedor.cameraui

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.afollestad.materialdialogs.WhichButton.NEGATIVE
import com.afollestad.materialdialogs.WhichButton.POSITIVE
import com.afollestad.materialdialogs.input.getInputField
import com.veltedor.cameraui.core.RateNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegCamera::class])
class RatingTest {
    private val notifications get() = shadowOf(testApp.getSystemService(NotificationManager::class.java))

    /**
     * Counts only queued rating tasks, found by the task class name used as tag.
     */
    private fun scheduled() = WorkManager.getInstance(testApp)
        .getWorkInfosByTag(RateNotificationManager.RateNotificationTask::class.java.name).get()
        .count { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun leavingTheCameraScreenSchedulesTheRatingNotificationWhenDue() {
        cameraScreen().pause().stop()
        assertNull(ShadowDialog.getLatestDialog())
        // The first departure queues one task; once the notification has been shown, leaving again
        // queues none.
        assertEquals(1, scheduled())
        testApp.rateManager().showNotification()
        val shown = notifications.allNotifications.single()
        // "android.title" is the notification's title extra, expected to be the first rating
        // question.
        assertEquals(testApp.getString(R.string.rate_dialog__page_1__question), shown.extras.getString("android.title"))
        cameraScreen().pause().stop()
        assertEquals(0, scheduled())
    }

    @Test
    fun notificationOpensTheCameraScreenWithTheMatchingDialog() {
        testApp.rateManager().showNotification()
        val n = notifications.allNotifications.single()
        val page1 = testApp.getString(R.string.rate_dialog__page_1__question)
        val happy = testApp.getString(R.string.rate_dialog__page_2_happy__question)
        val unhappy = testApp.getString(R.string.rate_dialog__page_2_unhappy__question)
        // The body opens page 1, the first action the happy page and the second the unhappy page,
        // each through the intent saved in its PendingIntent.
        for ((tap, question) in listOf(n.contentIntent to page1, n.actions[0].actionIntent to happy, n.actions[1].actionIntent to unhappy)) {
            cameraScreen(shadowOf(tap).savedIntent)
            assertEquals(question, latestDialog().messageText())
        }
        // Opening the camera screen from it has removed the notification.
        assertTrue(notifications.allNotifications.isEmpty())
        cameraScreen(shadowOf(n.contentIntent).savedIntent)
        // From page 1, yes leads to the happy question and no to the unhappy one.
        assertEquals(listOf(page1, happy), listOf(answerDialog(POSITIVE), latestDialog().messageText()))
        cameraScreen(shadowOf(n.contentIntent).savedIntent)
        assertEquals(listOf(page1, unhappy), listOf(answerDialog(NEGATIVE), latestDialog().messageText()))
    }

    @Test
    fun happyDialogOpensTheStoreAndUnhappyOneTakesFeedbackAndBothThankTheUser() {
        val thanks = testApp.getString(R.string.rate_dialog__page_2_unhappy__toast_thankyou)
        cameraScreen(NewCameraActivity.positiveDialogIntent(testApp))
        answerDialog(POSITIVE)
        // The happy dialog's yes opens the store page, thanks the user and stops the notification.
        assertEquals("market://details?id=${testApp.packageName}", shadowOf(testApp).nextStartedActivity.dataString)
        assertEquals(thanks, ShadowToast.getTextOfLatestToast())
        assertFalse(appSettings.isNeedToShowNotification())
        ShadowToast.reset()
        cameraScreen(NewCameraActivity.negativeDialogIntent(testApp))
        // The unhappy dialog takes typed feedback; sending it thanks the user and closes the
        // dialog.
        latestDialog().getInputField().setText("Bigger buttons")
        answerDialog(POSITIVE)
        assertEquals(thanks, ShadowToast.getTextOfLatestToast())
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun dueInAppRateDialogAppearsOnceAndItsYesAsksTheStoreForReview() {
        // This flag makes the in-app dialog due, as SettingsRulesTest.ratingRules shows.
        appSettings.writeInAppDialogWasAppeared()
        cameraScreen()
        val dialog = latestDialog()
        assertEquals(testApp.getString(R.string.rate_dialog_2__question), answerDialog(POSITIVE))
        // The review request is seen only through the PlayCore log.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview" in it.msg })
        cameraScreen()
        // A second camera screen shows no new dialog: the latest is still the first one.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }
}
