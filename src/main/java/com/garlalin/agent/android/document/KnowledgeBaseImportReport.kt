/*
 * The result of a knowledge-base import: the added documents alongside the error messages.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.state.KnowledgeDocument

data class KnowledgeBaseImportReport(
    val importedDocuments: List<KnowledgeDocument>,
    val errors: List<String>
)
