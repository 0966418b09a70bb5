/*
 * A suspending knowledge-base import contract that yields a report or null.
 */
package com.garlalin.agent.android.document

interface KnowledgeBaseImportService {
    suspend fun importDocuments(): KnowledgeBaseImportReport?
}
