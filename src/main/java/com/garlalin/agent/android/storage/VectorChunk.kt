/*
 * Record of one stored text chunk with its source, metadata, Base64 embedding and creation time.
 */
package com.garlalin.agent.android.storage

import kotlinx.serialization.Serializable

/**
 * A missing createdAtMs decodes to the current time.
 */
@Serializable
data class VectorChunk(
    val id: String,
    val text: String,
    val source: VectorSource,
    val metadata: Map<String, String> = emptyMap(),
    val embeddingBase64: String,
    val createdAtMs: Long = System.currentTimeMillis()
)
