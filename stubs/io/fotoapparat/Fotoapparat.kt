// Stand-in for the fotoapparat camera library: a small replacement on android.hardware.Camera written for this project, not the library's code.
package io.fotoapparat

import android.content.Context
import android.graphics.Rect
import android.hardware.Camera
import android.view.WindowManager
import io.fotoapparat.hardware.metering.FocalRequest
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

/** Runs the first camera that [lensPosition] accepts, previewed in [view]; [focusView] and [scaleType] are not used (the caller focuses through focusOnPoint). */
class Fotoapparat(
    private val context: Context, private val view: CameraView, focusView: FocusView,
    private val lensPosition: (Camera.CameraInfo) -> Boolean, scaleType: ScaleType,
    private val cameraErrorCallback: (Exception) -> Unit, private val logger: Logger
) {
    private var camera: Camera? = null

    /** Clockwise turn that makes the camera's image upright on the current display. */
    private var turn = 0

    /** The open camera's preview size, given on the main thread once [view] has run its pending layout; null without a camera. */
    val currentParameters = Parameters()

    inner class Parameters {
        fun whenAvailable(callback: (CameraParameters?) -> Unit) {
            view.post { callback(camera?.parameters?.previewSize?.let { CameraParameters(Resolution(it.width, it.height)) }) }
        }
    }

    /** Opens the camera with the largest picture size and a preview of the same shape; failures go to cameraErrorCallback. */
    fun start() {
        try {
            val info = Camera.CameraInfo()
            val id = (0 until Camera.getNumberOfCameras()).first { Camera.getCameraInfo(it, info); lensPosition(info) }
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation * 90
            turn = (info.orientation - display + 360) % 360
            camera = Camera.open(id).apply {
                parameters = parameters.apply {
                    supportedPictureSizes.maxByOrNull { it.width * it.height }?.let { pic ->
                        setPictureSize(pic.width, pic.height)
                        supportedPreviewSizes.filter { it.width * pic.height == it.height * pic.width }
                            .maxByOrNull { it.width * it.height }?.let { setPreviewSize(it.width, it.height) }
                    }
                    if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in supportedFocusModes) focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                }
                setDisplayOrientation(turn)
            }
            view.camera = camera
        } catch (e: Exception) {
            logger("camera: $e")
            cameraErrorCallback(e)
        }
    }

    /** Focuses once on the tapped point, turned back into the sensor's frame as an area of the camera's -1000..1000 square. */
    fun focusOnPoint(request: FocalRequest) {
        val camera = camera ?: return
        var x = request.x / view.width * 2000 - 1000
        var y = request.y / view.height * 2000 - 1000
        repeat(turn / 90) { x = y.also { y = -x } }
        runCatching {
            camera.parameters = camera.parameters.apply {
                val area = Rect(x.toInt() - 100, y.toInt() - 100, x.toInt() + 100, y.toInt() + 100)
                if (maxNumFocusAreas > 0 && area.intersect(-1000, -1000, 1000, 1000)) focusAreas = listOf(Camera.Area(area, 1000))
                if (Camera.Parameters.FOCUS_MODE_AUTO in supportedFocusModes) focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
            camera.autoFocus { _, _ -> }
        }
    }

    fun stop() {
        view.camera = null
        camera?.run { stopPreview(); release() }
        camera = null
    }

    /**
     * Takes a JPEG; the result's rotationDegrees is the picture's clockwise turn from upright (so
     * turning it by -rotationDegrees straightens it): (display rotation - CameraInfo.orientation) mod 360.
     */
    fun takePicture(): PhotoResult {
        val result = PhotoResult((360 - turn) % 360)
        try {
            camera!!.takePicture(null, null) { jpeg, c -> result.done(jpeg); runCatching { c.startPreview() } }
        } catch (e: Exception) {
            result.done(null)
            cameraErrorCallback(e)
        }
        return result
    }
}
