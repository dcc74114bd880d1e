// Stand-in for fotoapparat's lens selector: a small replacement written for this project, not the library's code.
package io.fotoapparat.selector

import android.hardware.Camera

/** Accepts a back-facing camera. */
fun back(): (Camera.CameraInfo) -> Boolean = { it.facing == Camera.CameraInfo.CAMERA_FACING_BACK }
