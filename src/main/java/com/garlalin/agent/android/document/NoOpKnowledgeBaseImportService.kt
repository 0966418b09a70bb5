/*
 * A knowledge-base import service whose every call returns null without importing.
 */
package com.garlalin.agent.android.document

class NoOpKnowledgeBaseImportService : KnowledgeBaseImportService {
    override suspend fun importDocuments(): KnowledgeBaseImportReport? = null
}
