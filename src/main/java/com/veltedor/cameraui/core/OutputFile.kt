/*
 * Describes where a generated document goes: the app's external files directory when uriString is
 * null, or a document tree URI otherwise. It opens the output stream, builds a URI for the written
 * file and renames it, finding the file by its current fileName each time, so outStream must have
 * created the file before outUri or move are called.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.veltedor.cameraui.ex.appName
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream

data class OutputFile(val uriString: String?, val fileName: FileName, val mimeType: String) {

    private fun fileName(): String = fileName.string()

    @Throws(FileNotFoundException::class)
    fun outStream(context: Context): OutputStream {
        val uri = if (uriString == null) {
            cleanOldFiles(context, context.getExternalFilesDir(null))
            Uri.fromFile(File(context.getExternalFilesDir(null), fileName()))
        } else {
            // The !! calls throw NullPointerException if the tree cannot be opened or the file
            // cannot be created.
            DocumentFile.fromTreeUri(context, Uri.parse(uriString))!!.createFile(mimeType, fileName())!!.uri
        }
        return context.contentResolver.openOutputStream(uri)!!
    }

    private fun cleanOldFiles(context: Context, dir: File?) {
        if (dir != null && dir.exists() && dir.isDirectory) {
            val regularName = SettingsController.with(context).savedFileName()
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    // A file is deleted when its name contains the app name, or the saved name
                    // plus this extension, e.g. saved name "scan" removes "scan.pdf" and
                    // "my_scan.pdf"; the empty check matters because ".pdf" alone would match
                    // every PDF.
                    if (file.exists() && file.name.contains(context.appName)) {
                        file.delete()
                    } else if(regularName.isNotEmpty() && file.name.contains(regularName + "." + fileName.extension)) {
                        file.delete()
                    }
                }
            }
        }
    }

    fun outUri(context: Context, authority: String): Uri {
        return if (uriString == null) {
            // Local files are exposed through a FileProvider content URI, so the authority must be
            // one configured to cover the external files path.
            FileProvider.getUriForFile(context, authority, File(context.getExternalFilesDir(null), fileName()))
        } else {
            DocumentFile.fromTreeUri(context, Uri.parse(uriString))!!.findFile(fileName())!!.uri
        }
    }

    fun move(context: Context, fileName: FileName): OutputFile {
        // Moving to the same name or to a blank name does nothing and returns this.
        if(fileName == this.fileName || fileName.name.isBlank()) return this
        if (uriString == null) {
            // In app storage no free postfix is searched for; if renameTo fails, an
            // IllegalStateException is thrown.
            val source = File(context.getExternalFilesDir(null), fileName())
            val destFile = File(source.parent, fileName.string())
            if (!source.renameTo(destFile)) throw IllegalStateException("cant rename file to: ${destFile.absolutePath}")
        } else {
            val outDocument = DocumentFile.fromTreeUri(context, Uri.parse(uriString))!!
            val from = outDocument.findFile(fileName())!!
            // pick the first postfix whose file name is not taken yet
            var postfix = 0
            var to = fileName.string(postfix)
            // Postfix 0 tries the plain name first, so when "doc.pdf" and "doc_1.pdf" both exist
            // the file becomes "doc_2.pdf".
            while (outDocument.findFile(to) != null) {
                postfix++
                to = fileName.string(postfix)
            }
            if (!from.renameTo(to)) throw IllegalStateException("cant rename file to: $to")
            // The new name is checked again by lookup, so a rename that reports success but cannot
            // be found still throws.
            if (outDocument.findFile(to) == null) throw IllegalStateException("cant rename file to: $to")
            return copy(fileName = fileName.withPostfix(postfix))
        }
        return copy(fileName = fileName)
    }

}
