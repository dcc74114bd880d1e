/*
 * Copies shared images into app files, converts them into one document through DocumentProcessor
 * on the IO dispatcher, and then either shares the result at once or switches the view to buttons.
 * Each share path builds an OutputFile and keeps it in outputFile only on success; the open and
 * share buttons act on that kept value. On failure it shows a toast, waits timeout(), deletes the
 * temporary copies and finishes the view.
 */
package com.veltedor.cameraui.ui.sharing

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.veltedor.cameraui.App
import com.veltedor.cameraui.R
import com.veltedor.cameraui.core.ConfigController
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.core.SettingsController
import com.veltedor.cameraui.ex.writeToFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState
class SharingPresenter : MvpPresenter<SharingView>() {

    /**
     * Resolved on first use. Settings are read on the calling thread before each coroutine starts,
     * and read again on the IO thread for the optimize flag.
     */
    internal val settings: SettingsController by lazy (SettingsControllerSC)
    internal val documentProcessor: DocumentProcessor by lazy (DocumentProcessorSC)
    private val configController: ConfigController by lazy (ConfigControllerSC)

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        viewState.init()
    }

    //----functions----------------------------------------------------------

    private var outputFile: OutputFile? = null

    // Delay before cleaning up after a failed conversion; shorter for the pro version
    internal fun timeout(): Long {
        // The value goes to Thread.sleep on the IO dispatcher, so 1000 or 3000 ms blocks a worker
        // thread, not the main thread.
        return if (configController.proVersion()) 1000 else 3000
    }

    fun shareOneImage(uri: Uri,
                      portrait: Boolean,
                      fromApp: Boolean) {
        val saveToUri = settings.selectedUriOrNullIfDisabled()
        presenterScope.launch {
            // The name is fixed, so each single share overwrites the copy left by the previous
            // one.
            val picFile = File(App.app.getExternalFilesDir(null), "img")
            val name = documentProcessor.makeFileName()
            val type = documentProcessor.mimeType()
            val outputFile = OutputFile(saveToUri, name, type)

            // The copy and the conversion run off the main thread. Only the true or false result
            // comes back to choose between sharing and finishing.
            val isSuccessful = withContext(Dispatchers.IO) {
                // A copy that can't be opened or read (an IOException, or a SecurityException for a
                // revoked grant) shows the toast and cleans up, as a failed conversion does.
                try {
                    uri.writeToFile(App.app, picFile)
                    documentProcessor.create(picFile, outputFile,
                        portrait, settings.optimizeMessageBeforeSaving())
                    true
                } catch (e: Exception) {
                    // Toasts must be shown on the main thread, so the error path switches back
                    // just for this call.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            App.app,
                            R.string.error_is_not_a_recognized_imageformat,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    Thread.sleep(timeout())
                    picFile.delete() //just picFile
                    false
                }
            }
            if (isSuccessful) {
                // The event name records whether the share started inside the app or from the
                // gallery.
                val event = if (fromApp) "share_image" else "share_image_gallery"
                shareFileAndFinish(outputFile, event)
            } else {
                finish()
            }
        }
    }

    fun shareMultipleImages(uris: Array<String>,
                            portrait: Boolean) {
        val saveToUri = settings.selectedUriOrNullIfDisabled()
        presenterScope.launch(Dispatchers.Main) {
            val name = documentProcessor.makeFileName()
            val type = documentProcessor.mimeType()
            val outputFile = OutputFile(saveToUri, name, type)

            val isSuccessful = withContext(Dispatchers.IO) {
                val imageFiles = mutableListOf<File>()
                // The index is incremented before use, so three URIs give files img1, img2 and
                // img3.
                var index = 0
                try {
                    for (image in uris) {
                        index++
                        val uri = Uri.parse(image)
                        val picFile = File(App.app.getExternalFilesDir(null), "img$index")
                        uri.writeToFile(App.app, picFile)
                        // A file is added only after its copy returns. On failure the cleanup
                        // deletes just the copies that completed.
                        imageFiles.add(picFile)
                    }

                    // All copies go into a single output, in the order the URIs were given.
                    documentProcessor.create(imageFiles, outputFile, portrait, settings.optimizeMessageBeforeSaving())
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            App.app,
                            R.string.error_is_not_a_recognized_imageformat,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    Thread.sleep(timeout())
                    imageFiles.forEach {
                        it.delete()
                    }
                    false
                }
            }
            if (isSuccessful) {
                val bundle = Bundle()
                // The event carries the number of URIs received, for example 4 for four images.
                bundle.putInt("quantity", uris.size)
                shareFileAndFinish(outputFile, "share_multiple_images", bundle)
            } else {
                finish()
            }
        }
    }

    fun openButtonPressed() {
        outputFile?.let { viewState.openFile(it) }
    }

    fun shareButtonPressed() {
        outputFile?.let { viewState.shareFileAndFinish(it) }
    }

    internal fun shareFileAndFinish(outputFile: OutputFile, event: String, args: Bundle? = null) {
        // Stored before any view call, so the buttons shown by toButtonsState have a file to act
        // on.
        this.outputFile = outputFile
        viewState.logEvent(event, args)
        // With autoShare on, the view shares and closes at once; otherwise it waits for the user
        // to press open or share.
        if (settings.autoShare()) {
            viewState.shareFileAndFinish(outputFile)
        } else {
            viewState.toButtonsState()
        }
    }

    internal fun finish() {
        viewState.finish()
    }
}
