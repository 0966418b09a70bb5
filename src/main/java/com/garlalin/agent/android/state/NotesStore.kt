package com.garlalin.agent.android.state

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Storage for notes. Notes carry an id plus created and updated timestamps.
 */
interface NotesStore {
    /** Creates a new note and returns it. */
    fun createNote(title: String, content: String, tags: List<String> = emptyList()): NoteEntry

    /** Returns the note with the given [id], or null if not found. */
    fun getNote(id: String): NoteEntry?

    /** Returns all stored notes. */
    fun listNotes(): List<NoteEntry>

    /** Returns notes matching [query]. */
    fun searchNotes(query: String): List<NoteEntry>
}

/**
 * Shows updatedAt as a medium date and short time in the device zone. Falls back to the raw
 * updatedAt text if it cannot be parsed.
 */
fun NoteEntry.formatTimestamp(): String = runCatching {
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(updatedInstant())
}.getOrDefault(updatedAt)
