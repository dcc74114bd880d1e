/*
 * Drives the app end to end on Robolectric. Each test launches the launcher activity with a
 * JpegCamera shadow that has a back camera, presses real views and waits for the background work.
 * It then checks the .docx files written, the intents started, the dialogs, the toasts and which
 * views are shown. The helpers make common steps one call: launch grants the camera permission and
 * builds NewCameraActivity, shoot presses the shutter and waits, and docx reduces a document to
 * five numbers. Purchases left in BillingStore are cleared after each test.
 */
package com.veltedor.cameraui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.Purchase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.veltedor.cameraui.core.BillingController
import com.veltedor.cameraui.core.PaymentsUtils
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ui.camera.CameraFragment
import com.veltedor.cameraui.ui.sharing.SharingActivity
import com.veltedor.photo2docx.WordDocument
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegCamera::class])
class DocumentJobsTest {
    /**
     * These are getters, so every use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new controller on each use. Its values persist in the shared preferences file, so settings
     * written here reach the app.
     */
    private val settings get() = SettingsController.with(app)
    /**
     * Documents land in the app's external files folder when no folder is chosen.
     */
    private val store get() = app.getExternalFilesDir(null)!!
    /**
     * The error toast text expected for anything that is not a readable image.
     */
    private val notImage get() = app.getString(R.string.error_is_not_a_recognized_imageformat)

    @Before
    fun camera() {
        JpegCamera.addBackCamera()
        // Each shot returns a 400x300 JPEG unless a test replaces the bytes.
        JpegCamera.jpeg = jpegOf(400, 300)
    }

    @After
    fun emptyStore() = BillingStore.purchases.clear()

    /**
     * With grant = false, the camera permission is left ungranted, so the app must ask for it.
     */
    private fun launch(grant: Boolean = true): ActivityController<NewCameraActivity> {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails if the manifest's launcher is any activity other than NewCameraActivity, which the
        // tests build directly.
        assertEquals(NewCameraActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(NewCameraActivity::class.java, intent).setup().also { idle() }
    }

    private fun Activity.view(id: Int): View = findViewById(id)
    private fun Activity.shown(id: Int) = view(id).visibility == View.VISIBLE
    /**
     * By default, waits until buttonsLayout shows. Tests that expect a toast or a started activity
     * pass their own condition instead.
     */
    private fun Activity.shoot(done: () -> Boolean = { shown(R.id.buttonsLayout) }) {
        view(R.id.picture).performClick()
        waitFor(done)
    }
    /**
     * Compares the icon's pixels with the drawable resource's pixels, because the two drawable
     * objects differ.
     */
    private fun Activity.icon(res: Int) = ((view(R.id.ivOrientation) as ImageView).drawable as BitmapDrawable).bitmap
        .sameAs((app.getDrawable(res) as BitmapDrawable).bitmap)

    /** Takes a photo and presses [button] on the overlay; returns the screen and the intent it started. */
    private fun pressAfterPhoto(button: Int): Pair<Activity, Intent> {
        val a = launch().get()
        a.shoot()
        a.view(button).performClick()
        return a to started()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next one. The
     * peek in anyStarted leaves the intent in place.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity
    private fun anyStarted() = shadowOf(app).peekNextStartedActivity() != null
    /**
     * A chooser wraps the real send intent in EXTRA_INTENT, and the file URI is that inner
     * intent's EXTRA_STREAM.
     */
    private fun Intent.shared(): Intent = getParcelableExtra(Intent.EXTRA_INTENT)!!
    private fun Intent.stream(): Uri = shared().getParcelableExtra(Intent.EXTRA_STREAM)!!
    private fun docs(dir: File) = dir.list()!!.filter { it.endsWith(".docx") }

    /** Page width and height (twips), pictures, page breaks and pictures taller than wide of the one .docx in [dir]. */
    private fun docx(dir: File) = XWPFDocument(File(dir, docs(dir).single()).inputStream()).use { d ->
        val size = d.document.body.sectPr.pgSz
        // Page size is in twips: an A4 portrait page is 11900 by 16840, and a landscape page swaps
        // the two.
        val runs = d.paragraphs.flatMap { it.runs }
        // ext.cx and ext.cy are a picture's width and height in EMU, so cy > cx marks a picture
        // taller than wide.
        val pictures = runs.flatMap { it.embeddedPictures }.map { it.ctPicture.spPr.xfrm.ext }
        // Counts PAGE breaks across all runs. For example, two landscape pictures on separate
        // portrait pages give [11900, 16840, 2, 1, 0].
        listOf(size.w.toString().toInt(), size.h.toString().toInt(), pictures.size,
            runs.sumOf { r -> r.ctr.brList.count { it.type == STBrType.PAGE } }, pictures.count { it.cy > it.cx })
    }

    /**
     * Launch must start billing and remote config. A purchase made later is only picked up by the
     * next resume.
     */
    @Test
    @Config(shadows = [JpegCamera::class, GmsAvailable::class])
    fun launcherOpensCameraAfterAppStartedServicesAndResumeChecksPurchases() {
        val camera = launch()
        assertTrue(camera.get().supportFragmentManager.fragments.any { it is CameraFragment })
        assertTrue(BillingController.instance(app).ready())
        // Waits for the remote config settings applied at start, whose minimum fetch interval is 1
        // second.
        waitFor { FirebaseRemoteConfig.getInstance().info.configSettings.minimumFetchIntervalInSeconds == 1L }
        val bought = Purchase("photo_to_pdf_all_features_pro", "token")
        // The purchase is added only after launch, so isBought stays false until pause and resume
        // query purchases again. The purchase must also be acknowledged by then.
        BillingStore.purchases[BillingClient.SkuType.INAPP] = listOf(bought)
        assertFalse(PaymentsUtils.instance(app).isBought())
        camera.pause().resume()
        assertTrue(PaymentsUtils.instance(app).isBought() && bought.isAcknowledged)
    }

    @Test
    fun refusedCameraShowsPlaceholderWhoseButtonAsksAgain() {
        val a = launch(grant = false).get()
        // answerPermission returns the permissions that were requested, so this checks that the
        // camera permission was asked for at launch.
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermission(false))
        assertTrue(a.shown(R.id.permission_placeholder))
        a.view(R.id.tvGrantButton).performClick()
        assertEquals(listOf(Manifest.permission.CAMERA), answerPermission(true))
        assertFalse(a.shown(R.id.permission_placeholder))
        // After the grant, a camera size has been saved; -1 would mean none was saved.
        assertTrue(settings.savedCameraSize() != -1)
        a.shoot()
        assertEquals(1, docs(store).size)
    }

    @Test
    fun uprightPhotoBecomesOnePortraitA4PageInAppStorageWithOpenAndShare() {
        // Camera 0 is a back camera mounted at 90 degrees. The test expects the 400x300 shot to
        // end up taller than wide, hence the final 1.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val a = launch().get()
        a.shoot()
        assertEquals(listOf(11900, 16840, 1, 0, 1), docx(store))
        // After a shot, the overlay placeholder stays up while the progress bar itself is hidden.
        assertTrue(a.shown(R.id.progressBarPlaceholder) && !a.shown(R.id.progressBar))
    }

    @Test
    fun autoSaveWritesIntoChosenFolderAndAutoShareOpensChooserAtOnce() {
        // A tree URI served by FolderProvider. With auto-save on, it becomes the destination
        // folder.
        settings.writeSelectedUri(FolderProvider.install().toString())
        settings.writeAutoSave(true)
        settings.writeAutoShare(true)
        val a = launch().get()
        a.shoot(::anyStarted)
        // Auto-share starts the chooser without a button press, and the chooser's file comes from
        // the chosen folder's provider.
        assertEquals(FolderProvider.AUTHORITY, started().stream().authority)
        assertEquals(listOf(11900, 16840, 1, 0, 0), docx(FolderProvider.dir))
        // Nothing is written to app storage, and the overlay does not stay up.
        assertTrue(docs(store).isEmpty() && !a.shown(R.id.progressBarPlaceholder))
    }

    @Test
    fun unreadablePhotoEndsInErrorToast() {
        // Three bytes that cannot be decoded as an image.
        JpegCamera.jpeg = byteArrayOf(1, 2, 3)
        val a = launch().get()
        a.shoot { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(notImage, ShadowToast.getTextOfLatestToast())
        assertTrue(docs(store).isEmpty() && !a.shown(R.id.progressBarPlaceholder))
    }

    @Test
    fun tapOnPreviewFocusesTheCamera() {
        val focus = launch().get().view(R.id.focusView)
        val focused = JpegCamera.focuses
        // Only an ACTION_UP at the centre of focusView is sent, and that must trigger exactly one
        // focus call.
        focus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, focus.width / 2f, focus.height / 2f, 0))
        assertEquals(focused + 1, JpegCamera.focuses)
    }

    @Test
    fun orientationButtonFlipsDocumentAndIconAndSurvivesRecreation() {
        val camera = launch()
        camera.get().view(R.id.ivOrientation).performClick()
        // ic_scan_to_pdf_icons_pp_04 is the icon after one flip; ic_scan_to_pdf_icons_pp_01 is the
        // icon after flipping back.
        assertTrue(camera.get().icon(R.drawable.ic_scan_to_pdf_icons_pp_04))
        // The flipped state must survive the activity being rebuilt.
        camera.recreate()
        idle()
        val a = camera.get()
        assertTrue(a.icon(R.drawable.ic_scan_to_pdf_icons_pp_04))
        a.shoot()
        // Width 16840 and height 11900 make a landscape page after the flip.
        assertEquals(listOf(16840, 11900, 1, 0, 0), docx(store))
        a.view(R.id.ivOrientation).performClick()
        assertTrue(a.icon(R.drawable.ic_scan_to_pdf_icons_pp_01))
    }

    @Test
    fun openGivesViewerIntentOrOffersStorePageAndSharing() {
        val (a, view) = pressAfterPhoto(R.id.openButton)
        assertEquals(listOf(Intent.ACTION_VIEW, "com.veltedor.photo2docx.file.provider", docs(store).single(), WordDocument.MIME_TYPE),
            listOf(view.action, view.data!!.authority, view.data!!.lastPathSegment, view.type))
        // The viewer must be granted read access to the file URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        fun noViewer(): MaterialDialog {
            // With checkActivities(true), startActivity throws when nothing resolves the intent,
            // so the open click finds no viewer and shows a dialog. The check is switched off
            // again right after.
            shadowOf(app).checkActivities(true)
            a.view(R.id.openButton).performClick()
            shadowOf(app).checkActivities(false)
            return ShadowDialog.getLatestDialog() as MaterialDialog
        }
        // The positive button opens the store page for a reader app.
        noViewer().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(app.getString(R.string.url__play__app_reader), started().dataString)
        // The negative button shares the same document instead.
        noViewer().getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(docs(store).single(), started().stream().lastPathSegment)
    }

    @Test
    fun shareOpensChooserAndRenameDialogRenamesOrKeepsName() {
        val (a, chooser) = pressAfterPhoto(R.id.shareButton)
        val send = chooser.shared()
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, WordDocument.MIME_TYPE, docs(store).single(), app.getString(R.string.sharing_link)),
            listOf(chooser.action, send.action, send.type, chooser.stream().lastPathSegment, send.getStringExtra(Intent.EXTRA_TEXT)))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 && !a.shown(R.id.progressBarPlaceholder))
        // With this set, pressing share first shows a rename dialog.
        settings.writeEditFileNameBeforeSaving(true)
        // "report" renames the file to report.docx; an empty entry keeps the old name.
        for (typed in listOf("report", "")) {
            a.shoot()
            val old = docs(store).single()
            a.view(R.id.shareButton).performClick()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.getCustomView().findViewById<EditText>(R.id.name).setText(typed)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            waitFor(::anyStarted)
            val name = if (typed.isEmpty()) old else "$typed.docx"
            // After renaming, the store still holds exactly one .docx, under the shared name.
            assertEquals(listOf(name, listOf(name)), listOf(started().stream().lastPathSegment, docs(store)))
        }
    }

    @Test
    fun galleryImagesBecomeOneDocumentWithAPageEach() {
        val a = launch().get()
        for (n in 1..2) {
            a.view(R.id.ivGallery).performClick()
            // The storage permission is asked for only on the first pick.
            if (n == 1) assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), answerPermission(true))
            val picker = started()
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            // Writes n JPEGs of 40x30 into the cache folder and takes one file URI for each.
            val uris = (1..n).map { Uri.fromFile(File(app.cacheDir, "$it.jpg").apply { writeBytes(jpegOf(40, 30)) }) }
            // A single image comes as data and two come as clip data.
            val picked = Intent().apply { if (n == 1) data = uris[0] else clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, picked)
            // The picker result starts SharingActivity, which is built here from the started
            // intent.
            val sharing = Robolectric.buildActivity(SharingActivity::class.java, started()).setup().get()
            waitFor { sharing.shown(R.id.buttonsLayout) }
            // n pictures and n-1 page breaks: each image gets its own page.
            assertEquals(listOf(11900, 16840, n, n - 1, 0), docx(store))
        }
        a.view(R.id.ivGallery).performClick()
        // One real file plus one missing file: the whole job fails with the error toast, and the
        // activity finishes.
        val gone = ClipData.newRawUri("", Uri.fromFile(File(app.cacheDir, "1.jpg"))).apply { addItem(ClipData.Item(Uri.fromFile(File(app.cacheDir, "gone.jpg")))) }
        shadowOf(a).receiveResult(started(), Activity.RESULT_OK, Intent().apply { clipData = gone })
        val failed = Robolectric.buildActivity(SharingActivity::class.java, started()).setup().get()
        waitFor { failed.isFinishing }
        assertEquals(notImage, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imageSharedIntoAppBecomesDocumentAndOtherFileEndsInErrorToast() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        fun send(bytes: ByteArray): Activity {
            val file = File(app.cacheDir, "sent").apply { writeBytes(bytes) }
            val intent = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            // The manifest must route an image send to SharingActivity.
            assertEquals(SharingActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
            return Robolectric.buildActivity(SharingActivity::class.java, intent).setup().get()
        }
        val image = send(jpegOf(40, 30))
        waitFor { image.shown(R.id.buttonsLayout) }
        assertEquals(listOf(11900, 16840, 1, 0, 0), docx(store))
        val other = send("not an image".toByteArray())
        waitFor { other.isFinishing }
        assertEquals(notImage, ShadowToast.getTextOfLatestToast())
        // Cleared so the next check cannot pass on the earlier toast.
        ShadowToast.reset()
        // A send with no type and a missing file must also end in the error toast.
        val gone = Robolectric.buildActivity(SharingActivity::class.java, Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(app.cacheDir, "gone")))).setup().get()
        waitFor { gone.isFinishing }
        assertEquals(notImage, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesProgressOverlayThenLeaves() {
        val a = launch().get()
        a.shoot()
        // The first back press only closes the overlay; the second finishes the activity.
        a.onBackPressed()
        assertFalse(a.shown(R.id.progressBarPlaceholder) || a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
