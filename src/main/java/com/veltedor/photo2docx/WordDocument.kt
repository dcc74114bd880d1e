/*
 * Builds a Word document in memory with Apache POI and writes it to an output stream. Each image
 * gets its own centered paragraph. start creates the XWPFDocument and sets the page size and equal
 * margins in the section properties. writeImageScaled then appends images one at a time, and
 * finish serializes the whole document. start must run first, because document and pageSizePoints
 * are lateinit and any earlier call throws.
 */
package com.veltedor.photo2docx

import android.content.Context
import android.util.Size
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.ex.scale
import java.math.BigInteger
import kotlin.io.use
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.Document
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument

class WordDocument {
  companion object {
    private const val MAX_IMAGE_SIZE_PX = 2500
    /**
     * This margin applies to all four sides, in points: start converts it to twips (44 × 20 =
     * 880), and pageSizeWithMarginPoints subtracts it twice on each axis.
     */
    private const val MARGIN_POINTS = 44

    const val MIME_TYPE =
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    const val FILE_EXTENSION = "docx"
  }

  private lateinit var document: XWPFDocument
  private lateinit var pageSizePoints: Size

  /**
   * Gives the usable area inside the margins, for example A4 595×842 pt becomes 507×754 pt.
   */
  private fun pageSizeWithMarginPoints(): Size {
    return Size(
        pageSizePoints.width - MARGIN_POINTS * 2, pageSizePoints.height - MARGIN_POINTS * 2
    )
  }

  private val portrait get() = pageSizePoints.width < pageSizePoints.height

  fun start(pageSizePoints: Size) {
    document = XWPFDocument().also {
      val body = it.document.body
      // The section and page-size elements are created only when absent, so the later reads of
      // sectPr and pgSz in start find them present.
      if (!body.isSetSectPr) body.addNewSectPr()
      val section = body.sectPr
      if (!section.isSetPgSz) section.addNewPgSz()

      // Margins are given in twentieths of a point
      section.addNewPgMar().also { mar ->
        val pointsMargin = BigInteger.valueOf((MARGIN_POINTS * 20).toLong())
        mar.left = pointsMargin
        mar.right = pointsMargin
        mar.top = pointsMargin
        mar.bottom = pointsMargin
      }
    }
    this.pageSizePoints = pageSizePoints
    document.document.body.sectPr.pgSz.also {
      // OOXML page size is stored in twips, so an A4 width of 595 pt is written as 11900.
      it.w = BigInteger.valueOf((pageSizePoints.width * 20).toLong())
      it.h = BigInteger.valueOf((pageSizePoints.height * 20).toLong())
    }
  }

  fun writeImageScaled(input: ImageBytes, optimize: Boolean, pageBreak: Boolean = false) {
    val compressed = input.compress(optimize)
    writeImage(compressed, pageBreak)
  }

  private fun writeImage(pic: ImageBytes, pageBreak: Boolean = false) {
    // Converts the usable area to pixels at POI's 96 dpi, for example 507×754 pt becomes 676×1005
    // px. The smaller side (676) is passed to scale for both extents, and a landscape A4 page
    // yields the same 676.
    val maxPageSize = Size(
        Units.pointsToPixel(pageSizeWithMarginPoints().width.toDouble()),
        Units.pointsToPixel(pageSizeWithMarginPoints().height.toDouble()),
    )
    val paragraph = document.createParagraph()
    paragraph.alignment = ParagraphAlignment.CENTER
    val run = paragraph.createRun()
    val pictureType = Document.PICTURE_TYPE_JPEG
    pic.byteArray.inputStream().use { stream ->
      run.addPicture(
          stream,
          pictureType,
          "image",
          Units.pixelToEMU(
              pic.size().scale(
                  minOf(maxPageSize.width, maxPageSize.height)
              ).width
          ),
          Units.pixelToEMU(
              pic.size().scale(
                  minOf(maxPageSize.width, maxPageSize.height)
              ).height
          ),
      )
    }
    // The break goes into the same run after the picture, so the next paragraph starts on a new
    // page.
    if (pageBreak) {
      run.addBreak(BreakType.PAGE)
    }
  }

  fun finish(context: Context, outFile: OutputFile) {
    // use closes the output stream even when write throws.
    outFile.outStream(context).use {
      document.write(it)
    }
  }
}
