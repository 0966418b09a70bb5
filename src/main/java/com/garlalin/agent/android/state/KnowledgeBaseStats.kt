/*
 * Totals for the knowledge base, each defaulting to zero.
 */
package com.garlalin.agent.android.state

data class KnowledgeBaseStats(
    val totalDocuments: Int = 0,
    val totalChunks: Int = 0,
    val totalCharacters: Int = 0,
)
