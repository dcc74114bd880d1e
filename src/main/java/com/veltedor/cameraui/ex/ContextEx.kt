/*
 * Reads the app name string, and loads a drawable by resource id tinted with a color resource.
 */
package com.veltedor.cameraui.ex

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.veltedor.cameraui.R

internal val Context.appName
    get() = getString(R.string.app_name)

fun Context.drawableWithTint(drawable: Int, color: Int): Drawable {
    // The !! throws if the id yields no drawable.
    val drawableResource = ContextCompat.getDrawable(this, drawable)!!
    drawableResource.setColorFilter(ContextCompat.getColor(this, color))

    return drawableResource
}
