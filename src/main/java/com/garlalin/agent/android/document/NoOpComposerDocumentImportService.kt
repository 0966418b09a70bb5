/*
 * A composer document import that always returns null and imports nothing.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.MessageContentBlock

class NoOpComposerDocumentImportService : ComposerDocumentImportService {
    override suspend fun importDocuments(): List<MessageContentBlock>? = null
}
