/*
 * Writes a conversation to a PDF in the export directory, creating the directory first. The file
 * name is the cleaned display title, a hyphen, and the first eight characters of the id. The PDF
 * service receives the exported text and the raw title.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.exportAsText
import com.garlalin.agent.android.tools.PdfService
import java.io.File

class ConversationPdfExporter(
    private val pdfService: PdfService,
    private val exportDirectory: File
) {
    suspend fun export(conversation: Conversation): File {
        exportDirectory.mkdirs()
        val fileName = buildString {
            append(sanitizeFileName(conversation.displayTitle))
            append('-')
            append(conversation.id.take(8))
            append(".pdf")
        }
        val outputFile = File(exportDirectory, fileName)
        pdfService.create(
            text = conversation.exportAsText(),
            title = conversation.displayTitle,
            outputFile = outputFile
        )
        return outputFile
    }

    /**
     * Trims the title, replaces every character other than letters, digits, dot, underscore and
     * hyphen with an underscore, then strips underscores at both ends. For example, " My chat!"
     * becomes "My_chat", and a title made only of symbols becomes "Conversation".
     */
    private fun sanitizeFileName(value: String): String {
        return value.trim()
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_')
            .ifBlank { "Conversation" }
    }
}
