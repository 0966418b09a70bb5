/*
 * Holds notes in a mutable list that is loaded once from a JSON array file, and rewrites the whole
 * file after each creation. The list is read and changed only under the instance lock. Listing and
 * persisting both order notes by updatedInstant, newest first. Search filters that sorted listing
 * rather than the raw list.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class JsonFileNotesStore(
    private val file: File
) : NotesStore {

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    private val notes = loadState().toMutableList()

    override fun listNotes(): List<NoteEntry> = synchronized(this) {
        // Returns a new sorted list, so callers can iterate it after the lock is released while
        // creates continue.
        notes.sortedByDescending { it.updatedInstant() }
    }

    override fun createNote(title: String, content: String, tags: List<String>): NoteEntry {
        // The id and the shared created and updated timestamp are built outside the lock; only
        // appending and writing the file need it.
        val timestamp = Instant.now().toString()
        val entry = NoteEntry(
            id = UUID.randomUUID().toString(),
            title = title,
            content = content,
            tags = tags,
            createdAt = timestamp,
            updatedAt = timestamp
        )
        synchronized(this) {
            notes += entry
            persist()
        }
        return entry
    }

    override fun searchNotes(query: String): List<NoteEntry> {
        // Case-insensitive substring match on the title, the content or any tag, so an empty query
        // matches every note.
        val normalizedQuery = query.lowercase()
        return listNotes().filter { note ->
            note.title.lowercase().contains(normalizedQuery)
                || note.content.lowercase().contains(normalizedQuery)
                || note.tags.any { it.lowercase().contains(normalizedQuery) }
        }
    }

    override fun getNote(id: String): NoteEntry? = synchronized(this) {
        notes.firstOrNull { it.id == id }
    }

    private fun loadState(): List<NoteEntry> {
        if (!file.exists()) {
            return emptyList()
        }

        // If the file cannot be read or is not a JSON array, the store starts empty.
        return runCatching {
            // Elements that are not valid objects, and entries without id, title or content, are
            // skipped one by one.
            json.parseToJsonElement(file.readText()).jsonArray.mapNotNull { jsonElement ->
                runCatching { decodeEntry(jsonElement.jsonObject) }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        file.parentFile?.mkdirs()
        val array = buildJsonArray {
            // The file keeps the same newest-first order that listNotes returns.
            notes.sortedByDescending { it.updatedInstant() }.forEach { note ->
                add(encodeEntry(note))
            }
        }
        file.writeText(json.encodeToString(JsonArray.serializer(), array))
    }

    private fun encodeEntry(note: NoteEntry): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(note.id))
        put("title", JsonPrimitive(note.title))
        put("content", JsonPrimitive(note.content))
        put(
            "tags",
            buildJsonArray {
                note.tags.forEach { tag -> add(JsonPrimitive(tag)) }
            }
        )
        put("createdAt", JsonPrimitive(note.createdAt))
        put("updatedAt", JsonPrimitive(note.updatedAt))
    }

    private fun decodeEntry(root: JsonObject): NoteEntry? {
        val id = root["id"].stringOrNull() ?: return null
        val title = root["title"].stringOrNull() ?: return null
        val content = root["content"].stringOrNull() ?: return null
        // A tags value that is present but not an array throws here, and the caller's runCatching
        // then skips the whole note; tag elements for which stringOrNull gives null are dropped.
        val tags = root["tags"]
            ?.jsonArray
            ?.mapNotNull { it.stringOrNull() }
            .orEmpty()

        // Missing timestamps are filled at load time, with updatedAt falling back to createdAt and
        // then to the current instant, so an entry that has only createdAt gets the same value for
        // both.
        val createdAt = root["createdAt"].stringOrNull() ?: Instant.now().toString()
        val updatedAt = root["updatedAt"].stringOrNull()
            ?: root["createdAt"].stringOrNull()
            ?: Instant.now().toString()
        return NoteEntry(
            id = id,
            title = title,
            content = content,
            tags = tags,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }
}
