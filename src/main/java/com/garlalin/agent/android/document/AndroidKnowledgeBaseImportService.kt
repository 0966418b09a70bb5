/*
 * Turns files supplied by the requester into knowledge-base documents and reports how each file
 * fared. importDocuments extracts text from each file by its extension, or by its MIME type when
 * the name has no extension. It trims the text and stores only non-empty results. A failure is
 * recorded as a "name: message" string, and the loop moves on to the next file. CSV and XLSX rows
 * become pipe-separated lines, PDFs go through a temporary file for PdfService, and other files
 * are decoded as UTF-8.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.state.KnowledgeBaseStore
import com.garlalin.agent.android.state.KnowledgeDocument
import com.garlalin.agent.android.tools.DocumentParser
import com.garlalin.agent.android.tools.PdfService
import java.io.File
import java.util.Locale

class AndroidKnowledgeBaseImportService(
    private val requester: KnowledgeBaseImportRequester,
    private val store: KnowledgeBaseStore,
    private val pdfService: PdfService,
    private val scratchDirectory: File,
) : KnowledgeBaseImportService {
    /**
     * Returns null only when the requester does; otherwise it always returns a report, even if
     * every file failed, with documents and errors in the order the files arrived.
     */
    override suspend fun importDocuments(): KnowledgeBaseImportReport? {
        val importedFiles = requester.importDocuments() ?: return null
        val documents = mutableListOf<KnowledgeDocument>()
        val errors = mutableListOf<String>()
        for (importedFile in importedFiles) {
            try {
                val rawText = extractText(importedFile).trim()
                // Whitespace-only content counts as empty, so that file goes to errors with this
                // message and never reaches the store.
                if (rawText.isEmpty()) {
                    throw IllegalArgumentException("No readable text content found.")
                }
                documents += store.addDocument(name = importedFile.name, content = rawText)
            } catch (throwable: Throwable) {
                errors += "${importedFile.name}: ${throwable.message ?: "Import failed."}"
            }
        }
        return KnowledgeBaseImportReport(
            importedDocuments = documents,
            errors = errors,
        )
    }

    private suspend fun extractText(file: ImportedKnowledgeBaseFile): String {
        // Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf"; a name
        // without a dot gives "", letting the MIME type decide, so "notes" with "text/plain" gives
        // "txt".
        val extension = file.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            .ifBlank { inferExtensionFromMimeType(file.mimeType) }
        // Unknown extensions, including "" from an unrecognized MIME type, fall through to UTF-8
        // decoding like the listed text types.
        return when (extension) {
            "csv" -> formatCsv(DocumentParser.parseCSV(decodeText(file.bytes)))
            "xlsx" -> formatXlsx(DocumentParser.parseXLSX(file.bytes))
            "docx" -> DocumentParser.parseDOCX(file.bytes).text
            "pdf" -> extractPdf(file)
            "txt", "md", "markdown", "json", "html", "xml", "log", "rtf", "rtfd", "js", "py", "rb", "swift" ->
                decodeText(file.bytes)
            else -> decodeText(file.bytes)
        }
    }

    private suspend fun extractPdf(file: ImportedKnowledgeBaseFile): String {
        scratchDirectory.mkdirs()
        // The copy is written under the imported name, and "document.pdf" is used only when that
        // name is blank.
        val tempFile = File(scratchDirectory, file.name.ifBlank { "document.pdf" })
        return try {
            tempFile.writeBytes(file.bytes)
            pdfService.extractText(tempFile)
        } finally {
            runCatching { tempFile.delete() }
        }
    }

    /**
     * If decoding throws, the result is ""; NUL characters are removed before trimming.
     */
    private fun decodeText(bytes: ByteArray): String =
        runCatching { String(bytes, Charsets.UTF_8) }
            .getOrDefault("")
            .replace("\u0000", "")
            .trim()

    private fun formatCsv(result: DocumentParser.CSVResult): String = buildString {
        // Headers are written only when present and non-empty, followed by a blank line; headers
        // [a, b] and row [1, 2] give "a | b", a blank line, then "1 | 2".
        result.headers?.takeIf { it.isNotEmpty() }?.let { headers ->
            appendLine(headers.joinToString(" | "))
            appendLine()
        }
        result.rows.forEach { row ->
            appendLine(row.joinToString(" | "))
        }
    }.trim()

    private fun formatXlsx(result: DocumentParser.XLSXResult): String = buildString {
        // The active sheet's name leads the text, followed by a blank line.
        appendLine("Sheet: ${result.activeSheet}")
        appendLine()
        result.headers?.takeIf { it.isNotEmpty() }?.let { headers ->
            appendLine(headers.joinToString(" | "))
            appendLine()
        }
        result.rows.forEach { row ->
            appendLine(row.joinToString(" | ") { it?.toString().orEmpty() })
        }
    }.trim()

    /**
     * Matching ignores case; a null or unlisted MIME type yields "", which extractText treats as
     * plain text.
     */
    private fun inferExtensionFromMimeType(mimeType: String?): String = when (mimeType?.lowercase(Locale.ROOT)) {
        "application/pdf" -> "pdf"
        "text/html" -> "html"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
        "text/csv" -> "csv"
        "text/markdown" -> "md"
        "application/json" -> "json"
        "text/plain" -> "txt"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
        else -> ""
    }
}
