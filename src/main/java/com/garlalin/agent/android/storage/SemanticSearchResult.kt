/*
 * Carries one search hit: the matched text, similarity score, source and metadata.
 */
package com.garlalin.agent.android.storage

data class SemanticSearchResult(
    val text: String,
    val similarity: Float,
    val source: VectorSource,
    val metadata: Map<String, String>,
)
