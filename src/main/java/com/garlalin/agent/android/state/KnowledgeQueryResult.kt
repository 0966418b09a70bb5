/*
 * Pairs a matched chunk with the document it came from and its numeric score.
 */
package com.garlalin.agent.android.state

data class KnowledgeQueryResult(
    val document: KnowledgeDocument,
    val chunk: KnowledgeChunk,
    val score: Double,
)
