/*
 * Tints a drawable in SRC_ATOP mode, using BlendModeColorFilter from API 29 and the deprecated
 * PorterDuff overload below that.
 */
package com.veltedor.cameraui.ex

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build

@Suppress("DEPRECATION")
fun Drawable.setColorFilter(color: Int) {
    if (Build.VERSION.SDK_INT >= 29) setColorFilter(BlendModeColorFilter(color, BlendMode.SRC_ATOP))
    else setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}
