// Stand-in for fotoapparat's parameter types: a small replacement written for this project, not the library's code.
package io.fotoapparat.parameter

enum class ScaleType { CenterInside }

class Resolution(val width: Int, val height: Int) {
    /** Longer side over shorter side, whatever the orientation. */
    val aspectRatio: Float get() = maxOf(width, height).toFloat() / minOf(width, height)
}
