/*
 * Turns an imported composer document into either an audio block or a file block. The audio test
 * checks the MIME type or the extension, and AndroidSharedContentImportService also uses it to
 * pick a storage folder.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.MessageContentBlock

internal object ComposerDocumentImportMapper {
    fun toMessageBlock(document: ImportedComposerDocument): MessageContentBlock {
        // The file block takes an Int, so the size is clamped; 3,000,000,000 bytes becomes
        // 2147483647.
        val safeSize =
            document.sizeBytes.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        val durationSeconds = document.durationSeconds

        return if (looksLikeAudio(document.name, document.mimeType)) {
            MessageContentBlock.Audio(
                document.path,
                durationSeconds ?: 0.0,
                null,
            )
        } else {
            MessageContentBlock.File(
                name = document.name,
                path = document.path,
                size = safeSize,
            )
        }
    }

    fun looksLikeAudio(
        name: String,
        mimeType: String?,
    ): Boolean {
        val normalizedMime = mimeType?.lowercase().orEmpty()
        // An audio/ MIME prefix decides first. Otherwise the lowercased extension is checked, so
        // "voice.M4A" with no MIME type counts as audio.
        if (normalizedMime.startsWith("audio/")) {
            return true
        }

        val extension = name.substringAfterLast('.', "").lowercase()
        return extension in audioExtensions
    }
}
