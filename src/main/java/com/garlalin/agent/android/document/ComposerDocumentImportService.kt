package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.MessageContentBlock

interface ComposerDocumentImportService {
    suspend fun importDocuments(): List<MessageContentBlock>?
}
