// Stand-in for the esafirm image picker's image: a small replacement written for this project, not the library's code.
package com.esafirm.imagepicker.model

import android.net.Uri

/** A picked image; [path] is the URI's path, a file path only for file: URIs. */
class Image(val uri: Uri) {
    val path: String get() = uri.path.orEmpty()
}
