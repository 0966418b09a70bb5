/*
 * Declares the suspending document-import contract and the audio extension set used by
 * looksLikeAudio.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.MessageContentBlock

interface ComposerDocumentImportService {
    suspend fun importDocuments(): List<MessageContentBlock>?
}

/**
 * The entries are lowercase to match the lowercased extension.
 */
internal val audioExtensions =
    setOf(
        "mp3",
        "m4a",
        "wav",
        "aac",
        "ogg",
        "flac",
        "caf",
        "aiff",
    )
