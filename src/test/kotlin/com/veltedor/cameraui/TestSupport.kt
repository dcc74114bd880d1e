package com.veltedor.cameraui

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream

/** Robolectric's camera, given the JPEG it takes ([jpeg]) by the test and counting its [focuses]; add it with addBackCamera(). */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    @RealObject
    lateinit var real: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        jpeg?.onPictureTaken(Companion.jpeg, real)
    }

    @Implementation
    override fun autoFocus(callback: Camera.AutoFocusCallback?) {
        focuses++
        super.autoFocus(callback)
    }

    companion object {
        var jpeg = ByteArray(0)
        var focuses = 0

        fun addBackCamera() = addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }
}

/** Google Play services answering SUCCESS, for the premium paths. */
@Implements(GoogleApiAvailability::class)
class GmsAvailable {
    @Implementation
    fun isGooglePlayServicesAvailable(context: android.content.Context) = ConnectionResult.SUCCESS
}

fun jpegOf(width: Int, height: Int, color: Int = Color.RED): ByteArray =
    ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// document jobs

/** Answers the request Dexter started (its DexterActivity) as the user would; returns the permissions asked. */
fun answerPermission(grant: Boolean): List<String> {
    val intent = shadowOf(testApp).nextStartedActivity
    check(intent?.component?.className == com.karumi.dexter.DexterActivity::class.java.name) { "no permission request: $intent" }
    val dexter = org.robolectric.Robolectric.buildActivity(com.karumi.dexter.DexterActivity::class.java, intent).setup().get()
    val asked = shadowOf(dexter).lastRequestedPermission.requestedPermissions
    if (grant) shadowOf(testApp).grantPermissions(*asked)
    dexter.onRequestPermissionsResult(42, asked, IntArray(asked.size) { if (grant) 0 else -1 })
    idle()
    return asked.toList()
}

/** Idles the main looper until [done] holds, background work included; fails after 10 s. */
fun waitFor(done: () -> Boolean) = idleUntil { true.takeIf { done() } }

// settings jobs
val testApp get() = org.robolectric.RuntimeEnvironment.getApplication() as App
val appSettings get() = com.veltedor.cameraui.core.SettingsController.with(testApp)

/** Gives remote config these values (others empty), past the app's own defaults still being written. */
fun setRemoteConfig(vararg values: Pair<String, String>) {
    val rc = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance()
    repeat(20) {
        rc.setDefaultsAsync(values.toMap()).let { t -> idleUntil { t.takeIf { it.isComplete } } }
        Thread.sleep(100)
        if (values.all { rc.getString(it.first) == it.second }) return
    }
    error("remote config not set")
}

fun <T : Any> idleUntil(get: () -> T?): T {
    repeat(400) { idle(); get()?.let { return it }; Thread.sleep(25) }
    error("timed out")
}

fun cameraScreen(intent: android.content.Intent = android.content.Intent(testApp, NewCameraActivity::class.java)) =
    JpegCamera.addBackCamera().let {
        shadowOf(testApp).grantPermissions(android.Manifest.permission.CAMERA)
        org.robolectric.Robolectric.buildActivity(NewCameraActivity::class.java, intent).setup().also { repeat(3) { idle() } }
    }

fun settingsScreen() = org.robolectric.Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.afollestad.materialdialogs.MaterialDialog

fun com.afollestad.materialdialogs.MaterialDialog.messageText() =
    view.findViewById<android.widget.TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString()

/** The message of the latest dialog, after which [button] is pressed. */
fun answerDialog(button: com.afollestad.materialdialogs.WhichButton) = latestDialog().run {
    messageText().also { view.buttonsLayout!!.actionButtons[button.index].performClick(); idle() }
}
