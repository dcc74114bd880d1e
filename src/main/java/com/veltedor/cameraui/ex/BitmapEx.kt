/*
 * Compresses a bitmap into an in-memory byte array, at quality 55 when optimize is set and 85
 * otherwise.
 */
package com.veltedor.cameraui.ex

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

fun Bitmap.toByteArray(optimize: Boolean = false, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
    val stream = ByteArrayOutputStream()
    compress(format, if (optimize) 55 else 85, stream)
    return stream.toByteArray()
}
