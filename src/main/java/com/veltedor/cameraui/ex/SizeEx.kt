/*
 * Shrinks image sizes to a limit while keeping their aspect ratio.
 */
package com.veltedor.cameraui.ex

import android.util.Size
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

fun Size.scale(maxDimen: Int): Size {
    // Only a longer side below maxDimen returns unchanged; an equal side still scales, by 1.
    if (max(width, height) < maxDimen) return this

    // The smaller ratio fits both sides, e.g. 4000x3000 with maxDimen 2000 gives 0.5 and
    // 2000x1500.
    val scale = min(maxDimen / width.toFloat(), maxDimen / height.toFloat())

    val prescaledWidth = (scale * this.width).roundToInt()
    val prescaledHeight = (scale * height).roundToInt()

    return Size(prescaledWidth, prescaledHeight)
}

/**
 * Caps the width in portrait or the height in landscape, truncating the other side; portrait
 * 5000x4000 becomes 2500x2000.
 */
fun Size.scaleForPageSize(
    portrait: Boolean,
    maxSize: Int = MAX_IMAGE_SIZE_PX,
): Size =
    if (portrait) {
        if (this.width > maxSize) {
            val ratio = this.height.toFloat() / this.width.toFloat()
            val scaledHeight = (maxSize * ratio).toInt()
            Size(maxSize, scaledHeight)
        } else {
            Size(width, height)
        }
    } else {
        if (this.height > maxSize) {
            val ratio = this.width.toFloat() / this.height.toFloat()
            val scaledWidth = (maxSize * ratio).toInt()
            Size(scaledWidth, maxSize)
        } else {
            Size(width, height)
        }
    }

private const val MAX_IMAGE_SIZE_PX = 2500
