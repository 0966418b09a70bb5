/*
 * Pairs a stored chunk with the combined score it was ranked by.
 */
package com.garlalin.agent.android.ui.settings

data class SearchResult(
    val chunk: ChunkRecord,
    val combinedScore: Float
)
