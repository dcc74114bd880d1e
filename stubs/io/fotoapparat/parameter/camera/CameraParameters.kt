// Stand-in for fotoapparat's camera parameters: a small replacement written for this project, not the library's code.
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.Resolution

class CameraParameters(val previewResolution: Resolution)
