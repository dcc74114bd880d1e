/*
 * Shows HTML in a TextView with tappable links, parsing in compact mode on Android N and later and
 * with the older parser below that.
 */
package com.veltedor.cameraui.ex

import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

internal fun TextView.setHtml(source: String) {
    text = fromHtmlCompat(source)
    // Without this movement method, link spans would show but not respond to taps.
    movementMethod = LinkMovementMethod.getInstance()
}

private fun fromHtmlCompat(source: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(source)
    }
}
