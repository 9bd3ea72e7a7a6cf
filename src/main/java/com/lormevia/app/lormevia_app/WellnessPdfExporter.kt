/*
 * Renders text lines into a 595×842-point PDF in the cache directory and returns its absolute
 * path. Lines are split into 500-character chunks. Each chunk is laid out 515 points wide and
 * drawn at a 40-point left margin, and a running y offset decides page breaks. On failure the
 * partial file is deleted and the exception rethrown, and the document is closed in every case.
 */
package com.lormevia.app.lormevia_app

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Creates a temporary PDF in the cache directory from the supplied text lines. */
object WellnessPdfExporter {
    @Throws(IOException::class)
    fun export(context: Context, lines: List<String>): String {
        // Oversized input is rejected with IllegalArgumentException before any file is created.
        if (lines.size > 10_000) throw IllegalArgumentException("too_many_lines")
        if (lines.sumOf { it.length } > 1_000_000) {
            throw IllegalArgumentException("too_much_text")
        }
        // nanoTime gives each export its own file name.
        val file = File(context.cacheDir, "wellness-${System.nanoTime()}.pdf")
        val document = PdfDocument()
        try {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 11f
            }
            var pageNumber = 1
            var pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            var page = document.startPage(pageInfo)
            var y = 40f
            // Finishes the current page, starts the next numbered page and resets y to the top
            // margin.
            fun begin() {
                document.finishPage(page)
                pageNumber += 1
                pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
                page = document.startPage(pageInfo)
                y = 40f
            }
            lines.forEach { original ->
                val line = original.take(10_000)
                // An empty line becomes one empty chunk, so it still takes up vertical space.
                val chunks = line.chunked(500).ifEmpty { listOf("") }
                chunks.forEach { plain ->
                    val layout = StaticLayout.Builder.obtain(
                        plain,
                        0,
                        plain.length,
                        paint,
                        515,
                    ).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(3f, 1f)
                        .setIncludePad(false)
                        .build()
                    // A chunk that would pass y=800 starts a new page; for example, at y=780 a
                    // 30-point layout moves to the next page.
                    if (y + layout.height > 800f) begin()
                    page.canvas.save()
                    page.canvas.translate(40f, y)
                    layout.draw(page.canvas)
                    page.canvas.restore()
                    // Adds a 7-point gap after each chunk.
                    y += layout.height + 7f
                }
            }
            document.finishPage(page)
            FileOutputStream(file).use { document.writeTo(it) }
            return file.absolutePath
        } catch (error: Exception) {
            file.delete()
            throw error
        } finally {
            document.close()
        }
    }
}
