package com.garlalin.agent.android.state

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
