/*
 * Holds one stored memory with its tags, importance, timestamps, access count and optional source
 * conversation.
 */
package com.garlalin.agent.android.state

import java.time.Instant
import java.util.UUID

data class MemoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val tags: List<String> = emptyList(),
    val importance: Double = 0.8,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = createdAt,
    val accessCount: Int = 0,
    val sourceConversationId: String? = null,
)
