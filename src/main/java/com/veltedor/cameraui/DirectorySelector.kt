/*
 * Lets an activity pick a document-tree folder and keep lasting read and write access to it. init
 * registers the result launcher and must run while the activity can still register one. select
 * first asks for the storage permission, then stores the callback and opens the system folder
 * picker. The result handler persists the grant and passes the Uri, or null, to the stored
 * callback exactly once. close unregisters the launcher.
 */
package com.veltedor.cameraui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.veltedor.cameraui.core.PermissionHolder

class DirectorySelector(val activity: AppCompatActivity) {


    /**
     * Only one callback is pending at a time: a new selection replaces it, and it is reset to a
     * no-op after each result.
     */
    var callback: (Uri?) -> Unit = {}
    var runner: ActivityResultLauncher<Intent>? = null

    fun init() {
        runner = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            var dirUri: Uri? = null
            val dir = result?.data?.data

            // If the pick is cancelled or returns no Uri, dirUri stays null and the callback
            // receives null.
            if (result.resultCode == AppCompatActivity.RESULT_OK && dir != null) {
                dirUri = dir
                // Persisting the grant keeps access to the tree after the app process ends, so the
                // stored Uri can be reused later.
                activity.contentResolver.takePersistableUriPermission(
                    dirUri,
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                )
            }

            callback(dirUri)
            callback = {}
        }
    }

    fun select(callback: (Uri?) -> Unit) {
        PermissionHolder(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            if (it) {
                internalSelect(callback)
            } else {
                // When permission is denied, the caller gets null and the picker is never shown.
                callback(null)
            }
        }
    }

    private fun internalSelect(callback: (Uri?) -> Unit) {
        this.callback = callback
        val runnerLocal = runner
        // If init was never called, runner is null, nothing launches, and the stored callback is
        // never invoked.
        if (runnerLocal != null) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )

            intent.putExtra(DocumentsContract.EXTRA_SHOW_ADVANCED, true)
            runnerLocal.launch(intent)
        }
    }

    fun close() {
        runner?.unregister()
    }

}
