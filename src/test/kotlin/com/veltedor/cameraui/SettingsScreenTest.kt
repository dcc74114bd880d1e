/*
 * Robolectric tests that drive SettingsActivity by clicks: picking a save folder through the
 * permission request and the system folder picker, keeping switch values across screens, opening
 * the newest saved document, and the links and app banner. FolderProvider.install() gives the tree
 * the picker returns, and answerPermission plays the permission screen. No Play services shadow is
 * set, so the premium switches here toggle without any payment dialog.
 */
package com.veltedor.cameraui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.veltedor.cameraui.core.BannerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val premium = listOf(R.id.switchEditFileName, R.id.switchOptimizeImage, R.id.switchAutoShare)

    private fun Activity.switch(id: Int) = findViewById<SwitchMaterial>(id)

    @Test
    @Config(shadows = [JpegCamera::class])
    fun choosingAFolderFromTheCameraScreenShowsItWithAutoSaveOn() {
        val tree = FolderProvider.install()
        val camera = cameraScreen().get()
        // Settings is reached from the camera screen, so it is built with the intent the camera
        // started.
        camera.findViewById<View>(R.id.tvSettings).performClick()
        val s = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(camera).nextStartedActivity).setup().get()
        // Turning auto-save on asks for permission first, then opens the folder tree picker.
        s.switch(R.id.switchSaveTo).performClick()
        answerPermission(true)
        val picker = shadowOf(s).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        // "root" is the folder name shown for the picked tree; access to the tree is also
        // persisted.
        assertEquals("root", s.findViewById<TextView>(R.id.textView3).text)
        assertTrue(s.switch(R.id.switchSaveTo).isChecked && appSettings.autoSave())
        assertEquals(tree, testApp.contentResolver.persistedUriPermissions.single().uri)
    }

    @Test
    fun deniedPermissionOrCancelledPickerLeavesAutoSaveOff() {
        val s = settingsScreen()
        s.switch(R.id.switchSaveTo).performClick()
        answerPermission(false)
        // A denied permission must not lead to the picker.
        assertNotEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(s).nextStartedActivityForResult.intent.action)
        s.switch(R.id.switchSaveTo).performClick()
        answerPermission(true)
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(s.switch(R.id.switchSaveTo).isChecked || appSettings.autoSave())
    }

    @Test
    fun cancelledFolderChangeKeepsTheChosenFolder() {
        val tree = FolderProvider.install().toString()
        appSettings.writeSelectedUri(tree)
        appSettings.writeAutoSave(true)
        val s = settingsScreen()
        s.findViewById<View>(R.id.changeButton).performClick()
        answerPermission(true)
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(tree, appSettings.selectedUriOrNullIfDisabled())
        assertTrue(s.switch(R.id.switchSaveTo).isChecked)
    }

    @Test
    fun switchesStoreTheirValuesAndShowThemAgain() {
        appSettings.writeSelectedUri(FolderProvider.install().toString())
        appSettings.writeAutoSave(true)
        val s = settingsScreen()
        assertTrue(s.switch(R.id.switchSaveTo).isChecked)
        (premium + R.id.switchSaveTo).forEach { s.switch(it).performClick() }
        val again = settingsScreen()
        // A fresh screen and the stored settings must both show the new values.
        assertTrue(premium.all { again.switch(it).isChecked } && !again.switch(R.id.switchSaveTo).isChecked)
        with(appSettings) { assertTrue(editFilenameBeforeSaving() && optimizeMessageBeforeSaving() && autoShare() && !autoSave()) }
        premium.forEach { again.switch(it).performClick() }
        // A second click turns them off again, checked on a fresh screen for each.
        assertFalse(premium.any { settingsScreen().switch(it).isChecked })
    }

    @Test
    fun openLastDocumentOpensTheNewestOne() {
        val dir = testApp.getExternalFilesDir(null)!!
        // Modification times run from 1,000,000 to 4,000,000 ms in list order: Scan_3.pdf is
        // newest but a PDF and Other.docx lacks "Scan", so the expected pick, Scan_2.docx, is the
        // newest .docx holding the saved name.
        listOf("Scan_1.docx", "Scan_2.docx", "Other.docx", "Scan_3.pdf").forEachIndexed { i, name ->
            File(dir, name).apply { writeText(name) }.setLastModified(1_000_000L * (i + 1))
        }
        appSettings.saveFileName("Scan")
        val s = settingsScreen()
        val open = s.findViewById<View>(R.id.openButton)
        // The button is polled until enabled before it is clicked, and the view intent may only
        // come after further idling.
        idleUntil { open.takeIf { it.isEnabled } }.performClick()
        val view = idleUntil { shadowOf(s).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("Scan_2.docx", view.data!!.lastPathSegment)
    }

    @Test
    fun linksOpenTheirPagesAndBackClosesTheScreen() {
        // "1" shows the Facebook link, which is asserted visible before each click.
        setRemoteConfig("banner_follow_us_on_facebook" to "1")
        val s = settingsScreen()
        for ((id, url) in listOf(R.id.facebookLink to R.string.url__fsa_facebook, R.id.googlePlayLink to R.string.url__fsa_play_apps)) {
            s.findViewById<View>(id).apply { assertTrue(isShown) }.performClick()
            assertEquals(s.getString(url), shadowOf(s).nextStartedActivity.dataString)
        }
        s.findViewById<View>(R.id.backButton).performClick()
        assertTrue(s.isFinishing)
    }

    @Test
    fun knownBannerAppShowsItsBannerWhoseInstallOpensTheStorePage() {
        // A known banner app replaces the Facebook link even when that link is turned on.
        setRemoteConfig("settings_banner_app" to "habits", "banner_follow_us_on_facebook" to "1")
        val s = settingsScreen()
        assertTrue(s.findViewById<View>(R.id.appBanner).isShown && !s.findViewById<View>(R.id.facebookLink).isShown)
        assertEquals(s.getString(R.string.opt__app_banner__app_name__habits), s.findViewById<TextView>(R.id.appBannerName).text)
        s.findViewById<View>(R.id.appBannerInstall).performClick()
        // Install opens the banner's own store link string.
        assertEquals(s.getString(R.string.url__play__habits_from_banner), shadowOf(s).nextStartedActivity.dataString)
    }

    @Test
    fun unknownOrEmptyBannerAppShowsNone() {
        // Matching is exact: "Habits" differs from "habits" and finds no banner, as do an unknown
        // name and an empty value.
        for (value in listOf("Habits", "weather", "")) {
            setRemoteConfig("settings_banner_app" to value)
            assertNull(value, BannerController(testApp).info)
        }
        // After the last case, the empty value, the banner stays hidden.
        assertFalse(settingsScreen().findViewById<View>(R.id.appBanner).isShown)
    }
}
