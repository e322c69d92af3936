/*
 * Turns a Vault into paginated text and renders it as a PDF, using one Paint per Style for both
 * measuring and drawing. Call pages first and pass its result to write, or draw single pages onto
 * any Canvas.
 */
package de.welranex.vorsorge

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream

/**
 * Draws the text PDF on fixed A4 pages.
 */
class FamilyPdf {
    /**
     * Built once per instance. pages measures text with these same objects, so the line breaks
     * match the drawn widths.
     */
    private val paints = Style.entries.associateWith { style ->
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = style.size
            typeface = if (style.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            color = Color.BLACK
        }
    }

    fun pages(vault: Vault, stamp: String, maskPasswords: Boolean): List<Page> =
        Printout.paginate(
            blocks = Printout.blocks(vault, stamp, maskPasswords),
            pageW = WIDTH.toFloat(),
            pageH = HEIGHT.toFloat(),
            margin = MARGIN,
            measure = { text, style -> paints.getValue(style).measureText(text) },
        )

    fun draw(canvas: Canvas, page: Page, index: Int, total: Int) {
        for (line in page.lines) {
            if (line.text.isNotEmpty()) {
                canvas.drawText(line.text, line.x, line.y, paints.getValue(line.style))
            }
        }
        // The footer sits 28 points above the bottom edge, at y = 814, and uses 1-based numbering:
        // index 0 of 3 reads "Seite 1 von 3".
        canvas.drawText(
            "Vorsorge-Mappe, Seite ${index + 1} von $total",
            MARGIN,
            HEIGHT - 28f,
            paints.getValue(Style.SMALL),
        )
    }

    fun write(pages: List<Page>, output: OutputStream) {
        val pdf = PdfDocument()
        // Each page is finished before the next one starts, and close runs even if drawing or
        // writing throws.
        try {
            pages.forEachIndexed { index, page ->
                val info = PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, index + 1).create()
                val started = pdf.startPage(info)
                draw(started.canvas, page, index, pages.size)
                pdf.finishPage(started)
            }
            pdf.writeTo(output)
        } finally {
            pdf.close()
        }
    }

    companion object {
        /**
         * A4 in points is 595 by 842, which leaves 495 points between the 50-point side margins.
         */
        const val WIDTH = 595
        const val HEIGHT = 842
        private const val MARGIN = 50f
    }
}
