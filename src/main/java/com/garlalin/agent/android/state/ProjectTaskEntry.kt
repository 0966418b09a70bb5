/*
 * Holds one task as an immutable record, storing timestamps as ISO-8601 strings and parsing them
 * to Instant only when asked.
 */
package com.garlalin.agent.android.state

import java.time.Instant
import java.util.UUID

data class ProjectTaskEntry(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String = "",
    val status: ProjectTaskStatus = ProjectTaskStatus.PENDING,
    val priority: ProjectTaskPriority = ProjectTaskPriority.MEDIUM,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = createdAt,
    val conversationId: String? = null,
    val assignedAgent: String? = null,
    val tags: List<String> = emptyList(),
    val notes: String? = null,
) {
    /**
     * Instant.parse throws if the stored string is malformed.
     */
    fun createdInstant(): Instant = Instant.parse(createdAt)
    fun updatedInstant(): Instant = Instant.parse(updatedAt)
}
