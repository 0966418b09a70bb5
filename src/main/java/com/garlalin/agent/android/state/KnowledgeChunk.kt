/*
 * One piece of document text with its zero-based position.
 */
package com.garlalin.agent.android.state

data class KnowledgeChunk(
    val index: Int,
    val text: String,
)
