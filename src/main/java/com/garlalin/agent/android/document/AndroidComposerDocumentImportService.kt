/*
 * Implements the composer import service by handing the call to the requester and returning its
 * result unchanged, including null.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.MessageContentBlock

class AndroidComposerDocumentImportService(
    private val requester: ComposerDocumentImportRequester,
) : ComposerDocumentImportService {
    override suspend fun importDocuments(): List<MessageContentBlock>? = requester.importDocuments()
}
