// Stand-in for the fotoapparat camera view: a small replacement written for this project, not the library's code.
package io.fotoapparat.view

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout

/** Shows the preview of [camera] on a SurfaceView child, restarted whenever the surface is (re)created. */
class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SurfaceHolder.Callback {
    private val holder = SurfaceView(context).also { addView(it) }.holder.apply { addCallback(this@CameraView) }

    internal var camera: Camera? = null
        set(c) { field = c; surfaceCreated(holder) }

    // Before the surface exists a real device may refuse; the preview then starts from this callback.
    override fun surfaceCreated(h: SurfaceHolder) {
        runCatching { camera?.run { stopPreview(); setPreviewDisplay(h); startPreview() } }
    }

    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(h: SurfaceHolder) {}
}
