/*
 * Suspending contract that yields the composer's imported message blocks, or null.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.MessageContentBlock

interface ComposerDocumentImportRequester {
    suspend fun importDocuments(): List<MessageContentBlock>?
}
