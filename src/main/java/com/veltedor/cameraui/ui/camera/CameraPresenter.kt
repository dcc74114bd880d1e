/*
 * Turns a captured photo into a document file off the main thread, then tells the view to share
 * it, show the open and share buttons, or report an error. The outputFile field is shared between
 * convert and the button handlers. convert sets it before the conversion starts and clears it if
 * the conversion throws. Settings and the document processor come from the top-level factory
 * functions on first use.
 */
package com.veltedor.cameraui.ui.camera

import android.graphics.Bitmap
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.ui.sharing.DocumentProcessorSC
import com.veltedor.cameraui.ui.sharing.SettingsControllerSC
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.fotoapparat.result.PhotoResult
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState
class CameraPresenter : MvpPresenter<CameraView>() {

    /**
     * Holds the most recent document. It is null before any conversion and after a failed one, so
     * openButton and shareButton then do nothing.
     */
    private var outputFile: OutputFile? = null

    private val settings by lazy { createSettings() }
    private val documentProcessor by lazy { createDocumentProcessor() }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.init()
    }

    /**
     * The view's resume runs on every attach, while init runs only on the first attach through
     * onFirstViewAttach.
     */
    override fun attachView(view: CameraView?) {
        super.attachView(view)
        viewState.resume()
    }

    fun convert(photoResult: PhotoResult, documentOrientationPortrait: Boolean) {
        val file = settings.selectedUriOrNullIfDisabled()

        presenterScope.launch {
            viewState.showProgressBar(true)

            val outputFile = OutputFile(
                file, documentProcessor.makeFileName(),
                documentProcessor.mimeType()
            )

            // The field is set before the IO work starts. The local val is what the result
            // branches below pass on, even after the catch clears the field.
            this@CameraPresenter.outputFile = outputFile

            val isSuccess = withContext(Dispatchers.IO) {
                try {
                    // If toBitmap yields null, the !! throws inside the try, so the conversion
                    // counts as a failure and is recorded in Crashlytics.
                    val bitmapPhoto = photoResult.toBitmap().await()!!

                    ByteArrayOutputStream().use { stream ->
                        bitmapPhoto.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        val imageBytes = ImageBytes(
                            byteArray = stream.toByteArray(),
                            width = bitmapPhoto.bitmap.width,
                            height = bitmapPhoto.bitmap.height
                        )
                        documentProcessor.create(
                            pic = imageBytes,
                            outFile = outputFile,
                            portrait = documentOrientationPortrait,
                            rotation = bitmapPhoto.rotationDegrees.toFloat(),
                            optimizeImages = settings.optimizeMessageBeforeSaving()
                        )
                    }
                    true
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    this@CameraPresenter.outputFile = null
                    false
                }
            }

            when {
                // A failed conversion ends in the error toast, whether auto-share is on or off.
                isSuccess.not() -> {
                    viewState.shareFile(outputFile, false)
                    viewState.showProgressBar(false)
                }
                // With auto-share off, a successful conversion only switches the view to its
                // buttons. For example, isSuccess true and autoShare false reaches this branch,
                // and showProgressBar(false) is not called here.
                settings.autoShare().not() -> viewState.toButtonsState()
                else -> {
                    viewState.shareFile(outputFile, true)
                    viewState.showProgressBar(false)
                }
            }
        }
    }

    fun back() {
        viewState.showProgressBar(false)
    }

    fun openButton() {
        outputFile?.also {
            viewState.openFile(it)
        }
    }

    /**
     * A manual share uses the same call as auto-share, with true, and then hides the progress bar.
     */
    fun shareButton() {
        outputFile?.also {
            viewState.shareFile(it, true)
            viewState.showProgressBar(false)
        }
    }
}

/**
 * The presenter builds its settings and document processor through these functions.
 */
fun createSettings() = SettingsControllerSC()

fun createDocumentProcessor() = DocumentProcessorSC()
