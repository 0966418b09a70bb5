/*
 * Exposes PDF creation, text extraction, metadata inspection and merging to the agent: execute
 * picks a handler from the "action" argument, and each handler resolves paths and then hands the
 * real PDF work to PdfService. Input files are accepted only when they lie inside a search root or
 * the output directory, while created or merged files must land inside the output directory.
 * Results come back as text, and create and merge also attach the written file.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.text.DateFormat
import java.util.Locale

class PdfTool(
    private val service: PdfService,
    private val outputDirectory: File,
    private val searchRoots: List<File>,
) : AndroidAgentTool {
    override val definition: ToolDefinition = ToolDefinition(
        name = "pdf_tool",
        description = "Create, read, inspect and merge PDF files. Actions: create, extract_text, info, and merge.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("create", "extract_text", "info", "merge"),
                ),
                "text" to ToolProperty("string", "Text content for PDF creation"),
                "title" to ToolProperty("string", "Title for the PDF document"),
                "file_path" to ToolProperty("string", "Path to a PDF file for extract_text or info"),
                "file_paths" to ToolProperty("string", "Comma-separated or JSON-array list of PDF paths to merge"),
                "output_path" to ToolProperty("string", "Output file path for create or merge"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // Makes sure the output directory exists before any handler resolves or writes an output
        // path; the return value is ignored.
        outputDirectory.mkdirs()

        return try {
            val action = arguments.string("action").orEmpty()
            when (action) {
                "create" -> create(arguments)
                "info" -> info(arguments)
                "extract_text" -> extractText(arguments)
                "merge" -> merge(arguments)
                else -> toolError("Unknown action. Valid actions: create, extract_text, info, merge")
            }
        } catch (e: Throwable) {
            // Every throwable from a handler becomes an error result, including the
            // IllegalArgumentException thrown by resolveOutputFile. If the throwable has no
            // message, its string form is shown instead.
            toolError("PDF operation failed: ${e.message ?: e}")
        }
    }

    private suspend fun create(arguments: JsonObject): ToolResult {
        val text = arguments.string("text") ?: return toolError("Missing text")
        // A missing or blank title falls back to "Document".
        val title = arguments.string("title").orEmpty().ifBlank { "Document" }
        // The default file name comes from the sanitized title, so "Q3 Report!" becomes
        // "Q3_Report.pdf".
        val outputFile = resolveOutputFile(arguments.string("output_path"), "${sanitizeName(title)}.pdf")
        service.create(text, title, outputFile)
        val attachment = outputFile.toAttachment()
        // The size is rounded up to whole KB, so 1025 bytes shows as 2 KB and an empty file shows
        // as 0 KB.
        return ToolResult(
            content = "PDF created: ${attachment.name} (${((attachment.size + 1023) / 1024)} KB)\nSaved file: ${attachment.path}",
            isError = false,
            files = listOf(attachment),
        )
    }

    private suspend fun extractText(arguments: JsonObject): ToolResult {
        // Null covers a missing or blank path, a file that does not exist, and a file outside the
        // allowed roots.
        val pdfFile = resolveExistingFile(arguments.string("file_path")) ?: return toolError("PDF file not found")
        val text = service.extractText(pdfFile)
        // A blank result is reported as success with a hint rather than as an error.
        return if (text.isBlank()) {
            toolSuccess("No extractable text found in PDF. The document may contain scanned images.")
        } else {
            toolSuccess(text)
        }
    }

    private suspend fun info(arguments: JsonObject): ToolResult {
        val pdfFile = resolveExistingFile(arguments.string("file_path")) ?: return toolError("PDF file not found")
        val pdfInfo = service.info(pdfFile)
        // Created and modified times use the device locale, with a medium date and a short time.
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
        val lines = mutableListOf(
            "PDF Info: ${pdfFile.name}",
            "  Pages: ${pdfInfo.pageCount}",
            "  File Size: ${formatBytes(pdfInfo.fileSizeBytes)}",
        )
        // Metadata lines appear only for fields the service returned.
        pdfInfo.title?.let { lines += "  Title: $it" }
        pdfInfo.author?.let { lines += "  Author: $it" }
        pdfInfo.subject?.let { lines += "  Subject: $it" }
        pdfInfo.creator?.let { lines += "  Creator: $it" }
        pdfInfo.createdAt?.let { lines += "  Created: ${dateFormat.format(it)}" }
        pdfInfo.modifiedAt?.let { lines += "  Modified: ${dateFormat.format(it)}" }
        // The page size is printed only when both dimensions are known.
        if (pdfInfo.pageWidthPoints != null && pdfInfo.pageHeightPoints != null) {
            lines += "  Page Size: ${pdfInfo.pageWidthPoints} x ${pdfInfo.pageHeightPoints} points"
        }
        lines += "  Encrypted: ${if (pdfInfo.encrypted) "Yes" else "No"}"
        return toolSuccess(lines.joinToString("\n"))
    }

    private suspend fun merge(arguments: JsonObject): ToolResult {
        // Paths that cannot be resolved are dropped silently, so the count below checks only
        // resolved files. For example, three paths with one missing still merge the other two.
        val inputFiles = arguments.stringList("file_paths").mapNotNull(::resolveExistingFile)
        if (inputFiles.size < 2) return toolError("Need at least 2 PDF files to merge")
        // The default name is timestamped so that repeated merges do not overwrite each other.
        val outputFile = resolveOutputFile(
            arguments.string("output_path"),
            "merged_${System.currentTimeMillis()}.pdf",
        )
        val totalPages = service.merge(inputFiles, outputFile)
        val attachment = outputFile.toAttachment()
        return ToolResult(
            content = "Merged ${inputFiles.size} PDFs into ${attachment.name} ($totalPages pages total)\nSaved file: ${attachment.path}",
            isError = false,
            files = listOf(attachment),
        )
    }

    /**
     * An absolute path is accepted directly only when it is an existing regular file inside a
     * search root or the output directory. Otherwise the path is tried relative to each search
     * root in list order.
     */
    private fun resolveExistingFile(rawPath: String?): File? {
        val clean = rawPath?.trim().orEmpty()
        if (clean.isEmpty()) return null
        val direct = File(clean)
        if (direct.isAbsolute && direct.exists() && direct.isFile &&
            (searchRoots + outputDirectory).any { root -> isWithin(root, direct) }
        ) {
            return direct
        }
        // The first root holding a matching regular file wins, and isWithin rejects ".." segments
        // that would climb out of that root.
        return searchRoots.asSequence()
            .map { root -> root to File(root, clean) }
            .firstOrNull { (root, file) -> file.exists() && file.isFile && isWithin(root, file) }
            ?.second
    }

    /**
     * A blank path uses the fallback name in the output directory. An absolute path is used as
     * given, and a relative path is placed under the output directory. All three cases must still
     * pass the containment check, and missing parent directories are created.
     */
    private fun resolveOutputFile(requestedPath: String?, fallbackName: String): File {
        val path = requestedPath?.trim().orEmpty()
        val file = when {
            path.isBlank() -> File(outputDirectory, fallbackName)
            File(path).isAbsolute -> File(path)
            else -> File(outputDirectory, path)
        }
        if (!isWithin(outputDirectory, file)) {
            throw IllegalArgumentException("Output path must be inside the output directory")
        }
        file.parentFile?.mkdirs()
        return file
    }

    /**
     * Canonical paths resolve ".." and symlinks. Path.startsWith compares whole name elements, so
     * "/data/out2" is not treated as inside "/data/out".
     */
    private fun isWithin(base: File, file: File): Boolean {
        val basePath = base.canonicalFile.toPath()
        return file.canonicalFile.toPath().startsWith(basePath)
    }

    /**
     * Runs of characters other than letters, digits, "_" and "-" collapse to one underscore, and
     * underscores at either end are stripped.
     */
    private fun sanitizeName(value: String): String {
        val safe = value.trim().replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").trim('_')
        return safe.ifBlank { "Document" }
    }

    /**
     * 1536 bytes gives "1.5 KB" and 1048576 gives "1.0 MB". Locale.US keeps the decimal point a
     * period.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes / 1024.0 < 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    }

    /**
     * The length is read when the attachment is built, after the service has written the file.
     */
    private fun File.toAttachment(): FileAttachment = FileAttachment(name, absolutePath, length())
}
