/*
 * Immutable record of one knowledge-base document: size, chunk count, preview.
 */
package com.garlalin.agent.android.ui.settings

data class KnowledgeBaseDocument(
    val id: String,
    val name: String,
    val type: String,
    val size: Long,
    val chunkCount: Int,
    val preview: String,
)
