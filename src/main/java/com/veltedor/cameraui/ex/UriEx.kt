/*
 * Copies a Uri's content into a file through the content resolver, loading all bytes into memory;
 * a null stream writes nothing.
 */
package com.veltedor.cameraui.ex

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

fun Uri.writeToFile(context: Context, file: File) {
    val input = context.contentResolver.openInputStream(this)

    input?.use {
        FileOutputStream(file).use { output ->
            output.write(it.readBytes())
            output.flush()
        }
    }
}
