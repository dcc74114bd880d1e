/*
 * Opens a URI through an intent with the given action; a null URI is ignored and -1 keeps the
 * default flags.
 */
package com.veltedor.cameraui.ex

import android.app.Activity
import android.content.Intent
import android.net.Uri

fun Activity.goToUri(uri: Uri?, action: String = Intent.ACTION_VIEW, flags: Int = -1) {
    if (uri == null) return

    val intent = Intent(action)
    intent.data = uri

    if (flags != -1) intent.flags = flags
    startActivity(intent)
}
