/*
 * Turns text into PDFs and reads, inspects and merges existing PDFs on Android. create draws a
 * title and word-wrapped body onto US-Letter pages with the platform PdfDocument, using
 * wrapParagraphs, which hands each non-blank paragraph to wrapText. extractText, info and merge
 * load files with PDFBox-Android. Each public operation runs on Dispatchers.IO and closes the
 * documents it opens, and the PDFBox resource loader is initialised in init before any of these
 * calls.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android [PdfService]: PDFBox-Android für Lesen/Merge/Metadaten und
 * PdfDocument für die Erstellung. Alle Operationen laufen auf IO.
 */
class AndroidPdfService(context: Context) : PdfService {

    init {
        // PDFBox needs its resources loaded before documents are loaded or stripped; the
        // application context avoids holding on to a shorter-lived Context.
        PDFBoxResourceLoader.init(context.applicationContext)
    }

    override suspend fun create(text: String, title: String, outputFile: File): Unit = withContext(Dispatchers.IO) {
        // Creates missing parent folders so that the FileOutputStream below can open the target
        // path.
        outputFile.parentFile?.mkdirs()
        val doc = PdfDocument()
        val pageWidth = 612 // US-Letter bei 72 dpi
        val pageHeight = 792
        val margin = 50f
        try {
            val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 18f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 12f
                typeface = Typeface.DEFAULT
            }
            // 612 minus two 50-point margins leaves 512 points for each line.
            val contentWidth = (pageWidth - 2 * margin)

            // A blank title falls back to "Document", and the ifEmpty guard ensures at least one
            // title line is drawn.
            val titleLines = wrapText(title.ifBlank { "Document" }, titlePaint, contentWidth)
                .ifEmpty { listOf(title.ifBlank { "Document" }) }
            val bodyLines = wrapParagraphs(text, bodyPaint, contentWidth)

            var pageNumber = 1
            var page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            var canvas = page.canvas
            canvas.drawColor(Color.WHITE)
            // y is a text baseline and ascent is negative, so subtracting it puts the top of the
            // glyphs at the margin; with an ascent of -17 the first baseline is 67.
            var y = margin - titlePaint.ascent()
            // Line heights are font spacing plus extra leading, rounded up to whole points.
            val titleLineHeight = ceil(titlePaint.fontSpacing + 2f).toFloat()
            val bodyLineHeight = ceil(bodyPaint.fontSpacing + 4f).toFloat()

            // PdfDocument allows only one open page, so the current page is finished before the
            // next starts; y restarts with the body ascent because only body lines can spill over.
            fun newPage() {
                doc.finishPage(page)
                pageNumber++
                page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
                canvas = page.canvas
                canvas.drawColor(Color.WHITE)
                y = margin - bodyPaint.ascent()
            }

            titleLines.forEach { line ->
                canvas.drawText(line, margin, y, titlePaint)
                y += titleLineHeight
            }
            y += 12f // Abstand zwischen Titel und Text

            // With no body lines the first page still has to be finished before writeTo.
            if (bodyLines.isEmpty()) {
                doc.finishPage(page)
            } else {
                bodyLines.forEachIndexed { index, line ->
                    if (y > pageHeight - margin) {
                        newPage()
                    }
                    // Empty strings stand for blank paragraphs: nothing is drawn, but y still
                    // advances and leaves a gap.
                    if (line.isNotEmpty()) {
                        canvas.drawText(line, margin, y, bodyPaint)
                    }
                    y += bodyLineHeight
                    val isLast = index == bodyLines.lastIndex
                    // Only the last page is finished here, because newPage finishes every earlier
                    // one.
                    if (isLast) {
                        doc.finishPage(page)
                    }
                }
            }

            FileOutputStream(outputFile).use { doc.writeTo(it) }
        } finally {
            // Releases the document even when drawing or writing throws.
            doc.close()
        }
    }

    override suspend fun extractText(file: File): String = withContext(Dispatchers.IO) {
        PDDocument.load(file).use { doc ->
            val stripper = PDFTextStripper()
            val out = StringBuilder()
            // Pages are stripped one at a time over the 1-based inclusive range so each gets a
            // header; blank pages are left out, and a document with no text returns "".
            for (p in 1..doc.numberOfPages) {
                stripper.startPage = p
                stripper.endPage = p
                val pageText = stripper.getText(doc).trim()
                if (pageText.isNotBlank()) {
                    if (out.isNotEmpty()) out.append('\n')
                    out.append("--- Page ").append(p).append(" ---").append('\n').append(pageText)
                }
            }
            out.toString()
        }
    }

    override suspend fun info(file: File): PdfMetadata = withContext(Dispatchers.IO) {
        PDDocument.load(file).use { doc ->
            val firstPage = runCatching { doc.getPage(0) }.getOrNull()
            val dictionary = doc.documentInformation
            // Blank metadata strings become null, and dates become epoch milliseconds.
            PdfMetadata(
                pageCount = doc.numberOfPages,
                fileSizeBytes = file.length(),
                title = dictionary.title?.takeIf { it.isNotBlank() },
                author = dictionary.author?.takeIf { it.isNotBlank() },
                subject = dictionary.subject?.takeIf { it.isNotBlank() },
                creator = dictionary.creator?.takeIf { it.isNotBlank() },
                createdAt = dictionary.creationDate?.timeInMillis,
                modifiedAt = dictionary.modificationDate?.timeInMillis,
                pageWidthPoints = firstPage?.mediaBox?.width?.toInt(),
                pageHeightPoints = firstPage?.mediaBox?.height?.toInt(),
                encrypted = doc.isEncrypted,
            )
        }
    }

    override suspend fun merge(inputs: List<File>, outputFile: File): Int = withContext(Dispatchers.IO) {
        outputFile.parentFile?.mkdirs()
        var totalPages = 0
        // A first pass opens each input only to count pages, so an unreadable file throws before
        // the merger writes anything.
        inputs.forEach { file ->
            PDDocument.load(file).use { totalPages += it.numberOfPages }
        }
        val merger = PDFMergerUtility()
        merger.destinationFileName = outputFile.absolutePath
        inputs.forEach { merger.addSource(it) }
        // The merge is buffered entirely in RAM, with no temporary files.
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly())
        totalPages
    }

    /** Bricht Text absatzweise an Wortgrenzen um und behält Leerzeilen als leere Zeilen bei. */
    private fun wrapParagraphs(text: String, paint: TextPaint, maxWidth: Float): List<String> {
        // Blank text yields no lines, so create writes the title alone.
        if (text.isBlank()) return emptyList()
        val lines = ArrayList<String>()
        // CRLF is normalised first so no stray \r stays in a line; each blank paragraph becomes
        // "".
        text.replace("\r\n", "\n").split('\n').forEach { paragraph ->
            if (paragraph.isBlank()) {
                lines.add("")
            } else {
                lines.addAll(wrapText(paragraph.trimEnd(), paint, maxWidth))
            }
        }
        return lines
    }

    /** Bricht eine Zeile an Wortgrenzen auf die verfügbare Breite um. */
    private fun wrapText(text: String, paint: TextPaint, maxWidth: Float): List<String> {
        val normalized = text.trim()
        if (normalized.isEmpty()) return emptyList()
        val out = ArrayList<String>()
        var remaining = normalized
        while (remaining.isNotEmpty()) {
            // breakText gives how many characters fit; forcing at least 1 keeps the loop moving
            // when not even one character fits.
            val fit = paint.breakText(remaining, true, maxWidth, null).coerceAtLeast(1)
            if (fit >= remaining.length) {
                out.add(remaining)
                break
            }
            val candidate = remaining.substring(0, fit)
            // Breaks at the last space within the fitting part, or cuts mid-word at fit if there
            // is none; "hello world" with fit 8 gives "hello" and leaves "world".
            val breakAt = candidate.lastIndexOf(' ').let { if (it > 0) it else fit }
            out.add(remaining.substring(0, breakAt).trimEnd())
            remaining = remaining.substring(breakAt).trimStart()
        }
        return out
    }
}
