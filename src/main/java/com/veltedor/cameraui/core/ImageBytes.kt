/*
 * Wraps encoded image bytes with their pixel size and makes rotated, scaled or re-encoded copies
 * by decoding to a Bitmap, transforming it and encoding it back. Each transform returns a new
 * instance, or this when nothing changes, and recycles its temporary bitmaps once the bytes have
 * been taken.
 */
package com.veltedor.cameraui.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Size
import com.veltedor.cameraui.ex.toByteArray

class ImageBytes(
    val byteArray: ByteArray,
    val width: Int,
    val height: Int
) {

    fun rotate(rotation: Float): ImageBytes {
        if (rotation == 0f) return this

        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        val matrix = Matrix()
        matrix.postRotate(rotation)

        // The source region comes from the stored width and height, so they must fit the decoded
        // bitmap; a 90 degree turn swaps the sides, e.g. 4000x3000 becomes 3000x4000, which is why
        // the new size is read from bitmapRotated.
        val bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        val byteArrayRotated = bitmapRotated.toByteArray()
        return ImageBytes(byteArrayRotated, bitmapRotated.width, bitmapRotated.height).also {
            bitmap.recycle()
            bitmapRotated.recycle()
        }
    }

    fun size(): Size = Size(width, height)

    override fun toString(): String {
        return "ImageBytes(byteArray=${byteArray.size}, width=$width, height=$height)"
    }

    fun scaleTo(targetSize: Size): ImageBytes {
        // An equal target size skips decoding entirely; both sides come from the caller, so the
        // aspect ratio is kept only if the caller keeps it.
        if(targetSize == size()) return this
        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        val bitmapScaled = Bitmap.createScaledBitmap(bitmap, targetSize.width, targetSize.height, true)
        return ImageBytes(bitmapScaled.toByteArray(), bitmapScaled.width, bitmapScaled.height).also {
            bitmap.recycle()
            bitmapScaled.recycle()
        }
    }

    private fun toBitmap(): Bitmap {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)!!
    }

    fun compress(optimize: Boolean): ImageBytes {
        val bitmap = toBitmap()
        // Unlike rotate and scaleTo, this always decodes and re-encodes, even when nothing else
        // changes; the optimize flag is passed to the encoder.
        val byteArray = bitmap.toByteArray(optimize)
        return ImageBytes(byteArray, bitmap.width, bitmap.height).also {
            bitmap.recycle()
        }
    }

}
