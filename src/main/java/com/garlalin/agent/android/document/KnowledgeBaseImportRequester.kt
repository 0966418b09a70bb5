/*
 * A suspending contract that KnowledgeBaseImportCoordinator fulfils with the picked files or null.
 */
package com.garlalin.agent.android.document

interface KnowledgeBaseImportRequester {
    suspend fun importDocuments(): List<ImportedKnowledgeBaseFile>?
}
