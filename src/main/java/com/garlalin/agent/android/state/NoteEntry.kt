package com.garlalin.agent.android.state

import java.time.Instant

/**
 * A single note stored in the agent's notes collection.
 *
 * Fields:
 * - [id]: unique note identifier
 * - [title]: human-readable note title
 * - [content]: full note body text
 * - [tags]: optional list of tags for categorisation
 * - [createdAt]: ISO-8601 timestamp when the note was created
 * - [updatedAt]: ISO-8601 timestamp of the last update
 */
data class NoteEntry(
    val id: String,
    val title: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val createdAt: String,
    val updatedAt: String,
) {
    /**
     * Throws if createdAt is not an ISO-8601 instant.
     */
    fun createdInstant(): Instant = Instant.parse(createdAt)
    fun updatedInstant(): Instant = Instant.parse(updatedAt)
}
