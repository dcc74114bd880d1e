/*
 * Checks the document building blocks directly, without the UI: FileName parsing and postfixes,
 * OutputFile.move in app storage and in a document tree, ImageBytes rotation, scaling and
 * compression, WordDocument page layout, and Size.scale. Test images are built pixel by pixel in
 * memory and encoded with toByteArray, so each expected pixel and size is known in advance.
 */
package com.veltedor.cameraui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Size
import com.veltedor.cameraui.core.FileName
import com.veltedor.cameraui.core.ImageBytes
import com.veltedor.cameraui.core.OutputFile
import com.veltedor.cameraui.ex.scale
import com.veltedor.cameraui.ex.toByteArray
import com.veltedor.photo2docx.WordDocument
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DocumentRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = app.getExternalFilesDir(null)!!

    /**
     * Calls color once for every pixel, which is cheap at the small sizes used here.
     */
    private fun bitmap(w: Int, h: Int, color: (Int, Int) -> Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { for (x in 0 until w) for (y in 0 until h) setPixel(x, y, color(x, y)) }

    private fun ImageBytes.decoded() = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)

    @Test
    fun fileNameParsesAtLastDotAddsPostfixesAndDropsRestrictedSymbols() {
        // Only the last dot separates the name from the extension.
        assertEquals(FileName("a.b", "docx"), FileName.parse("a.b.docx"))
        val name = FileName("s<c>a:n?", "docx")
        // The symbols <, >, : and ? are dropped, leaving "scan". Postfix n appends _n to the name,
        // before the extension.
        assertEquals(listOf("scan.docx", "scan_2.docx", "scan_3"), listOf(name.string(), name.string(2), name.withPostfix(3).name))
        // Postfix 0 returns the same instance.
        assertSame(name, name.withPostfix(0))
    }

    @Test
    fun moveKeepsUnchangedOrBlankNameAndAddsPostfixWhenNameIsTaken() {
        // Runs once for app storage, with no tree, and once for FolderProvider's tree folder.
        for ((tree, dir) in listOf(null to store, FolderProvider.install().toString() to FolderProvider.dir)) {
            val doc = OutputFile(tree, FileName("doc", "docx"), WordDocument.MIME_TYPE)
            doc.outStream(app).use { it.write(1) }
            // With an unchanged or blank name, move returns the same object.
            assertSame(doc, doc.move(app, FileName("doc", "docx")))
            assertSame(doc, doc.move(app, FileName(" ", "docx")))
            // The name clash case is checked only in the tree folder.
            if (tree == null) continue
            File(dir, "taken.docx").writeBytes(byteArrayOf(2))
            assertEquals("taken_1", doc.move(app, FileName("taken", "docx")).fileName.name)
            assertEquals(listOf("taken.docx", "taken_1.docx"), dir.list()!!.sorted())
            // The existing taken.docx, holding byte 2, is untouched, and the moved document,
            // holding byte 1, went to taken_1.docx.
            assertEquals(listOf(2, 1), listOf(File(dir, "taken.docx").readBytes()[0].toInt(), File(dir, "taken_1.docx").readBytes()[0].toInt()))
        }
    }

    @Test
    fun imageBytesRotateScaleAndCompress() {
        // A 40x20 image whose left half is red and right half is blue.
        val halves = ImageBytes(bitmap(40, 20) { x, _ -> if (x < 20) Color.RED else Color.BLUE }.toByteArray(), 40, 20)
        assertSame(halves, halves.rotate(0f))
        // A 90-degree rotation swaps the size to 20x40. Red is expected at the top, at (10,5), and
        // blue at the bottom, at (10,35).
        val turned = halves.rotate(90f)
        val t = turned.decoded()
        assertEquals(listOf(20, 40, 20, 40), listOf(turned.width, turned.height, t.width, t.height))
        assertTrue(Color.red(t.getPixel(10, 5)) > 200 && Color.blue(t.getPixel(10, 35)) > 200)
        // Scaling to the current size returns the same object.
        assertSame(halves, halves.scaleTo(Size(40, 20)))
        assertEquals(10, halves.scaleTo(Size(10, 5)).decoded().width)
        val random = Random(1)
        // Seeded random noise, made opaque by OR-ing in BLACK's alpha, compresses poorly, so the
        // flag's effect on size shows clearly.
        val noise = ImageBytes(bitmap(64, 64) { _, _ -> random.nextInt() or Color.BLACK }.toByteArray(), 64, 64)
        assertTrue(noise.compress(true).byteArray.size < noise.compress(false).byteArray.size)
    }

    @Test
    fun wordDocumentHasPageMarginsAndFitsPictureInside() {
        WordDocument().apply {
            // A start size of 842x595 gives a landscape page of 16840 by 11900 twips with 880-twip
            // margins, i.e. 44 points per side.
            start(Size(842, 595))
            writeImageScaled(ImageBytes(jpegOf(1000, 750), 1000, 750), false)
        }.finish(app, OutputFile(null, FileName("w", "docx"), WordDocument.MIME_TYPE))
        XWPFDocument(File(store, "w.docx").inputStream()).use { d ->
            val s = d.document.body.sectPr
            assertEquals(listOf(16840, 11900, 880, 880, 880, 880),
                listOf(s.pgSz.w, s.pgSz.h, s.pgMar.left, s.pgMar.right, s.pgMar.top, s.pgMar.bottom).map { it.toString().toInt() })
            val ext = d.paragraphs.single().runs.single().embeddedPictures.single().ctPicture.spPr.xfrm.ext
            // The content area is 842-88 = 754 by 595-88 = 507. The 4:3 picture is bounded by the
            // height, so it becomes 507 high and 676 wide.
            assertEquals(listOf(Units.pixelToEMU(676).toLong(), Units.pixelToEMU(507).toLong()), listOf(ext.cx, ext.cy))
        }
    }

    @Test
    fun sizeScaleFitsTheLongerSideOnlyWhenOverTheLimit() {
        // For 3000x4000 with a limit of 2000, the longer side 4000 shrinks to 2000 and the other
        // side by the same factor, to 1500. 100x50 is under the limit and stays unchanged.
        assertEquals(Size(1500, 2000), Size(3000, 4000).scale(2000))
        assertEquals(Size(100, 50), Size(100, 50).scale(2000))
    }
}
