/*
 * Holds one named text document and derives its chunks, size and chunk count when it is
 * constructed.
 */
package com.garlalin.agent.android.state

import java.time.Instant
import java.util.UUID

data class KnowledgeDocument(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val content: String,
    val addedAt: Instant = Instant.now(),
) {
    /**
     * Body properties are recomputed on every construction, copy included, and are left out of
     * equals, hashCode and toString.
     */
    val chunks: List<KnowledgeChunk> = splitKnowledgeChunks(content)
    val size: Int = content.length
    val chunkCount: Int = chunks.size
}
