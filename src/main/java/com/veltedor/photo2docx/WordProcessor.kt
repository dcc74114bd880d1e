/*
 * Turns photos into a Word file through WordDocument. Each create overload picks the page size,
 * starts a document, appends one or more images and finishes to the output. Images from files are
 * decoded with BitmapFactory and turned upright from their EXIF orientation before being added.
 * In-memory images are instead rotated by the negated angle given. The class also supplies the
 * file name, extension, MIME type and identifier that DocumentProcessor asks for, and its
 * constructor sets POI's StAX factory properties before any document is built.
 */
package com.veltedor.photo2docx

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import com.veltedor.cameraui.core.DocumentProcessor
import com.veltedor.cameraui.core.FileName
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.ex.toByteArray
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class WordProcessor(private val context: Context) : DocumentProcessor {
  companion object {
    /**
     * Pattern for the default file-name timestamp; the quoted underscore is a literal separator
     * between the date and time parts.
     */
    private val DATE_FORMATTER = SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss")
    /**
     * Page sizes are in points.
     */
    private val A4 = Size(595, 842)
    private val A4_LANDSCAPE = Size(A4.height, A4.width)

    private val LETTER = Size(612, 792)
    private val LETTER_LANDSCAPE = Size(LETTER.height, LETTER.width)
  }

  /**
   * System properties are process-wide, so each construction sets them again for every later POI
   * use in the process.
   */
  init {
    // Let POI use the Aalto StAX implementation on Android
    System.setProperty(
        "org.apache.poi.javax.xml.stream.XMLInputFactory",
        "com.fasterxml.aalto.stax.InputFactoryImpl"
    )
    System.setProperty(
        "org.apache.poi.javax.xml.stream.XMLOutputFactory",
        "com.fasterxml.aalto.stax.OutputFactoryImpl"
    )
    System.setProperty(
        "org.apache.poi.javax.xml.stream.XMLEventFactory",
        "com.fasterxml.aalto.stax.EventFactoryImpl"
    )
  }

  /**
   * Only the A4 sizes are chosen here: portrait gives 595×842, otherwise the swapped 842×595.
   */
  private fun calculatePage(portrait: Boolean): Size {
    return if (portrait) {
      A4
    } else {
      A4_LANDSCAPE
    }
  }

  override fun create(picFiles: List<File>, outFile: OutputFile, portrait: Boolean, optimizeImages: Boolean) {
    val page = calculatePage(portrait)
    WordDocument().apply {
      this.start(page)

      // Every image except the last asks for a page break after it, so three files give two breaks
      // and no trailing blank page. An empty list produces a document with no paragraphs.
      picFiles.forEachIndexed { i, pic ->
        val picImage = pic.fileToImage()

        this.writeImageScaled(picImage, optimizeImages, i < picFiles.size - 1)
      }
    }.finish(context, outFile)
  }

  override fun create(picFile: File, outFile: OutputFile, portrait: Boolean, optimizeImages: Boolean) {
    val page = calculatePage(portrait)
    WordDocument().apply {
      this.start(page)
      val picImage = picFile.fileToImage()
      this.writeImageScaled(picImage, optimizeImages)
    }.finish(context, outFile)
  }

  override fun create(pic: ImageBytes, outFile: OutputFile, portrait: Boolean, rotation: Float, optimizeImages: Boolean) {
    val page = calculatePage(portrait)

    WordDocument().apply {
      this.start(page)

      // The given rotation is applied with its sign flipped.
      this.writeImageScaled(pic.rotate(-rotation), optimizeImages)
    }.finish(context, outFile)
  }

  private fun File.fileToImage(): ImageBytes {
    val exif = ExifInterface(absolutePath)
    // Only the three pure rotation tags map to an angle; mirrored, transposed and missing
    // orientations fall back to 0°.
    val rotation = when (exif.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
    )) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> 0f
    }

    // decodeFile returns null for unreadable or non-image files, which is turned into an
    // IOException. The bitmap is recycled only after toByteArray and rotate have run.
    return (BitmapFactory.decodeFile(absolutePath) ?: throw IOException("not an image: $absolutePath")).run {
      ImageBytes(
          byteArray = this.toByteArray(), width = width, height = height
      ).rotate(rotation).also {
        this.recycle()
      }
    }
  }

  override fun makeFileName(name: String?): FileName {
    val appName = context.getString(R.string.app_name)
    val dateTimeStr = DATE_FORMATTER.format(Date(System.currentTimeMillis()))
    // A supplied name is used as is; null gives the app name, an underscore and the timestamp.
    return FileName(name ?: "${appName}_${dateTimeStr}", WordDocument.FILE_EXTENSION)
  }

  /**
   * The identifier gets a .pro suffix when the pro_version boolean resource is true.
   */
  override fun magic() = "com.veltedor.photo2docx" + (if (
      context.resources.getBoolean(R.bool.pro_version)
  ) ".pro" else "")

  override fun extension() = WordDocument.FILE_EXTENSION

  override fun mimeType() = WordDocument.MIME_TYPE
}
