/*
 * Defines how captured images become a document file: a processor names the output, reports its
 * extension and MIME type, and writes one image, one image file or a list of image files into an
 * OutputFile. The concrete class is chosen at runtime from a string resource and built by
 * reflection, so callers only see this interface.
 */
package com.veltedor.cameraui.core

import android.content.Context
import com.veltedor.cameraui.R
import org.apache.poi.openxml4j.exceptions.InvalidFormatException
import java.io.File
import java.io.IOException

interface DocumentProcessor {

    fun makeFileName(name: String? = null): FileName

    fun magic(): String

    fun extension(): String

    fun mimeType(): String

    @Throws(IOException::class, InvalidFormatException::class)
    fun create(pic: ImageBytes, outFile: OutputFile, portrait: Boolean, rotation: Float, optimizeImages: Boolean)

    @Throws(IOException::class, InvalidFormatException::class)
    fun create(picFile: File, outFile: OutputFile, portrait: Boolean, optimizeImages: Boolean)

    @Throws(IOException::class, InvalidFormatException::class)
    fun create(picFiles: List<File>, outFile: OutputFile, portrait: Boolean, optimizeImages: Boolean)

    companion object {
        fun instance(context: Context): DocumentProcessor {
            val documentProcessorClassName =
                context.getString(R.string.document_processor)
            // The resource must name a class that implements this interface and has a public
            // constructor taking a Context, or Class.forName, getConstructor or the cast throws at
            // runtime.
            val documentProcessorClass = Class.forName(documentProcessorClassName)
            val documentProcessorConstructor = documentProcessorClass.getConstructor(Context::class.java)
            return documentProcessorConstructor.newInstance(context) as DocumentProcessor
        }
    }

}
