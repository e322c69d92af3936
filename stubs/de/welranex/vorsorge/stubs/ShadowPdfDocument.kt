/*
 * Stand-in for the device's PDF renderer: Robolectric's PdfDocument has no native document
 * ("document is closed!" at startPage). This Robolectric shadow gives each page a canvas that
 * takes the drawn text with its position, size and boldness, and writeTo hands the pages to the
 * PDF library pdfbox, so that a real PDF with that text comes out. Only text is kept. The start
 * and the tests register it with @Config(shadows = [ShadowPdfDocument::class]).
 */
package de.welranex.vorsorge.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, TextCanvas>>()

    /** One run of text as drawn: position from the page's top left, size and boldness. */
    data class Run(val text: String, val x: Float, val y: Float, val size: Float, val bold: Boolean)

    class TextCanvas : Canvas() {
        val runs = mutableListOf<Run>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            runs += Run(text, x, y, paint.textSize, paint.typeface?.isBold == true)
        }
    }

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, TextCanvas()),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += page.info to page.canvas as TextCanvas
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            // Roboto, as Robolectric's native graphics measure it; its runtime ships the files.
            val (regular, bold) = listOf("Regular", "Bold").map { weight ->
                javaClass.classLoader!!.getResourceAsStream("fonts/Roboto-$weight.ttf").use { PDType0Font.load(doc, it) }
            }
            for ((info, canvas) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { stream ->
                    for (run in canvas.runs) {
                        stream.beginText()
                        stream.setFont(if (run.bold) bold else regular, run.size)
                        // PDF counts y from the bottom edge, Android from the top.
                        stream.newLineAtOffset(run.x, info.pageHeight - run.y)
                        stream.showText(run.text)
                        stream.endText()
                    }
                }
            }
            doc.save(out)
        }
    }
}
