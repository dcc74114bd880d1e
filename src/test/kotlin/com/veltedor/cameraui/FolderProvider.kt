package com.veltedor.cameraui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * A folder chosen with the system's folder picker: a document tree whose files are in [dir]. It
 * answers DocumentsContract's queries and calls itself, since Robolectric queries a provider in
 * the form DocumentsProvider refuses.
 */
class FolderProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val ids = if (uri.lastPathSegment == "children") dir.list()!!.toList() else listOf(DocumentsContract.getDocumentId(uri))
            ids.forEach { id -> addRow(projection!!.map { if (it == Document.COLUMN_MIME_TYPE && id == ROOT) Document.MIME_TYPE_DIR else id }) }
        }

    /** createDocument and renameDocument: the new name is the new document's id. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable<Uri>("uri")!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        if (method == "android:createDocument") File(dir, name).createNewFile()
        else File(dir, DocumentsContract.getDocumentId(uri)).renameTo(File(dir, name))
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "test.folder"
        private const val ROOT = "root"
        val dir get() = File(RuntimeEnvironment.getApplication().cacheDir, "folder").apply { mkdirs() }

        /** Installs the provider; returns the folder's tree URI, as the picker gives it. */
        fun install(): Uri {
            Robolectric.buildContentProvider(FolderProvider::class.java).create(AUTHORITY)
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
        }
    }
}
