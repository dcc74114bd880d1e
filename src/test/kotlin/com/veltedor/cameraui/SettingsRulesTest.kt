/*
 * Robolectric tests of the rules in SettingsController and RemoteConfigController, read mostly
 * without screens. No Google Play services shadow is configured here, so payment methods stay off.
 * The "settings" preferences are wiped by clear() where a case needs a fresh start.
 */
package com.veltedor.cameraui

import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.RemoteConfigController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * Wipes the stored settings synchronously, so the next update() records state as on a first
     * run.
     */
    private fun clear() = testApp.getSharedPreferences("settings", 0).edit().clear().commit()

    @Test
    fun oldUserIsOneWhoseFirstVersionPrecedesTheFirstWithInApp() {
        val info = shadowOf(testApp.packageManager).getInternalMutablePackageInfo(testApp.packageName)
        assertFalse(appSettings.oldUser())
        // Versions before 1.0, with or without a suffix such as "-beta", make an old user; 1.0 and
        // later do not.
        for ((version, old) in listOf("0.9" to true, "0.10.2" to true, "0.99-beta" to true, "1.0" to false, "1.0.0" to false, "1.0.1" to false, "10.0" to false)) {
            clear()
            info.versionName = version
            appSettings.update()
            assertEquals(version, old, appSettings.oldUser())
        }
        // Without clear(), the first recorded version, 10.0 from the loop, is kept, so 0.9 now
        // changes nothing.
        info.versionName = "0.9"
        appSettings.update()
        assertFalse(appSettings.oldUser())
    }

    @Test
    fun folderCountsOnlyWhileAutoSaveIsOn() {
        appSettings.writeSelectedUri("content://docs/tree/a")
        assertNull(appSettings.selectedUriOrNullIfDisabled())
        appSettings.writeAutoSave(true)
        assertEquals("content://docs/tree/a", appSettings.selectedUriOrNullIfDisabled())
        appSettings.writeSelectedUri(null)
        settingsScreen()
        assertFalse(appSettings.autoSave())
    }

    @Test
    fun ratingRules() {
        // The notification is due until shown once or refused; the in-app dialog is due only after
        // writeInAppDialogWasAppeared, and not once Play was visited or the second rating dialog
        // appeared.
        assertTrue(appSettings.isNeedToShowNotification())
        testApp.rateManager().showNotification()
        assertFalse(appSettings.isNeedToShowNotification())
        clear()
        appSettings.writeDontShowNotification()
        assertFalse(appSettings.isNeedToShowNotification())
        assertFalse(appSettings.isNeedToShowInAppDialog())
        appSettings.writeInAppDialogWasAppeared()
        assertTrue(appSettings.isNeedToShowInAppDialog())
        appSettings.writeGooglePlayVisited(true)
        assertFalse(appSettings.isNeedToShowInAppDialog())
        appSettings.writeGooglePlayVisited(false)
        appSettings.writeRate2DialogAppeared()
        assertFalse(appSettings.isNeedToShowInAppDialog())
    }

    @Test
    fun withoutPlayServicesNoPaymentMethodCountsAndEveryoneIsFree() {
        setRemoteConfig("premium_features_payment_method" to "subscription", "main_screen_button_unlock_pro" to "1")
        val rc = RemoteConfigController.instance(testApp)
        // Without Play services even a valid method and unlock flag give false, and every user is
        // free.
        assertFalse(rc.newPaymentAvailable() || rc.unlockProAvailable())
        with(PaymentsUtils.instance(testApp)) { assertTrue(isFreeUser() && !isNeedToBuy()) }
    }

    @Test
    fun bannerRules() {
        val rc = RemoteConfigController.instance(testApp)
        fun flags() = listOf(rc.bannerFollowUsOnFacebook(), rc.bannerPhotoToPdfPro(), rc.bannerPhotoToDoc())
        val on = arrayOf("banner_follow_us_on_facebook" to "1", "banner_photo_to_pdf_pro" to "1")
        setRemoteConfig(*on)
        // With "1" both banners show; turning on the Doc banner with a banner app set leaves only
        // the Doc flag true.
        assertEquals(listOf(true, true, false), flags())
        setRemoteConfig(*on, "banner_photo_to_doc" to "1", "settings_banner_app" to "habits")
        assertEquals(listOf(false, false, true), flags())
        // Only "1" counts as on: "2" and "true" give false.
        setRemoteConfig("banner_follow_us_on_facebook" to "2", "banner_photo_to_pdf_pro" to "true")
        assertEquals(listOf(false, false, false), flags())
    }
}
