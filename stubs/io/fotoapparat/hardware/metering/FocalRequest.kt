// Stand-in for fotoapparat's focal request: a small replacement written for this project, not the library's code.
package io.fotoapparat.hardware.metering

/** A tap at ([x], [y]) in the focus view's pixels. */
class FocalRequest(val x: Float, val y: Float)
