/*
 * Finds the launcher activity from the manifest's launch intent instead of naming it, then builds
 * it with Robolectric's setup(). It drains the main looper so posted work and fragment
 * transactions run before the fragments are listed and the decor view is drawn into a bitmap.
 */
package com.veltedor.cameraui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start on Robolectric (`mvn test -Dtest=AppStart`): a phone with a back camera whose
 * user grants the camera permission opens the launcher activity. Prints what shows and writes the
 * window to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The camera and the permission are set before the activity is built, so both are already
        // in place when it starts.
        JpegCamera.addBackCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class name comes from the manifest at run time, so the cast cannot be checked.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Drains the main looper three times before anything on screen is read.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        // Null when the activity is not a FragmentActivity; it then prints as null.
        val fragments = (activity as? androidx.fragment.app.FragmentActivity)
            ?.supportFragmentManager?.fragments?.map { it.javaClass.simpleName }
        println("Activity: ${activity.javaClass.simpleName}, fragments: $fragments")
        val root = activity.window.decorView
        // createBitmap throws if the decor view has zero width or height, so the window must
        // already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test's working directory, and the target folder must exist.
        // PNG is lossless, so the quality of 100 has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: target/start.png (${root.width}x${root.height})")
    }
}
