package com.garlalin.agent.android.ui.settings

/** 已索引的 chunk 记录 */
data class ChunkRecord(
    val id: String,
    val text: String,
    val source: ChunkSource,
    val timestamp: String,
    val metadata: Map<String, String> = emptyMap()
)
