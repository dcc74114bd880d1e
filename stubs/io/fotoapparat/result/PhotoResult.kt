// Stand-in for fotoapparat's photo result: a small replacement written for this project, not the library's code.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.CountDownLatch

/** [rotationDegrees]: the picture's clockwise turn from upright. */
class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

fun interface PendingResult<T> {
    fun await(): T
}

/** A picture on its way; await() blocks (off the main thread) until the JPEG arrives. */
class PhotoResult internal constructor(private val rotationDegrees: Int) {
    private val arrived = CountDownLatch(1)
    private var jpeg: ByteArray? = null

    internal fun done(jpeg: ByteArray?) {
        this.jpeg = jpeg
        arrived.countDown()
    }

    /** Null when no JPEG came or it does not decode. */
    fun toBitmap() = PendingResult {
        arrived.await()
        jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { BitmapPhoto(it, rotationDegrees) }
    }
}
