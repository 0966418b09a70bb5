/*
 * Keeps reminders in an in-memory list, loaded once from a JSON file at construction, and rewrites
 * the whole file after every create or complete. Each public method locks on the instance, so
 * changes to the list never interleave; get and listIncomplete read only memory, never the disk.
 * Entries are encoded to and from JSON objects by hand, and decoding drops any object that lacks
 * an id or title.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class JsonFileReminderStore(
    private val file: File,
) : ReminderStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * Filled during construction, before any method can take the lock; a missing or unparsable
     * file yields an empty list.
     */
    private val reminders = loadState().toMutableList()

    // Reminders with a due date first, ordered by due date, then by creation time.
    override fun listIncomplete(): List<ReminderEntry> =
        synchronized(this) {
            // The boolean key sorts false before true, which puts dated entries first; dueDate and
            // createdAt compare as plain strings, not as parsed times.
            reminders
                .filterNot { it.isCompleted }
                .sortedWith(compareBy<ReminderEntry> { it.dueDate == null }.thenBy { it.dueDate.orEmpty() }.thenBy { it.createdAt })
        }

    override fun create(reminder: ReminderEntry): ReminderEntry =
        synchronized(this) {
            // No duplicate check is made, so a repeated id is appended and get and complete then
            // find only the first match.
            reminders += reminder
            persist()
            reminder
        }

    override fun complete(id: String): ReminderEntry? =
        synchronized(this) {
            val index = reminders.indexOfFirst { it.id == id }
            if (index < 0) {
                return null
            }
            // Completing an already completed entry replaces its completedAt with the current time
            // and still persists.
            val completed = reminders[index].copy(completedAt = Instant.now().toString())
            reminders[index] = completed
            persist()
            completed
        }

    override fun get(id: String): ReminderEntry? =
        synchronized(this) {
            reminders.firstOrNull { it.id == id }
        }

    private fun loadState(): List<ReminderEntry> {
        if (!file.exists()) {
            return emptyList()
        }
        // Any read or parse failure, including a top level that is not an array, gives an empty
        // list, and the next persist overwrites the file with just the entries held in memory.
        return runCatching {
            json.parseToJsonElement(file.readText())
                .jsonArray
                .mapNotNull { element -> (element as? JsonObject)?.let { decodeEntry(it) } }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        // A failure in writeText propagates out of create or complete after the list has already
        // changed.
        file.parentFile?.mkdirs()
        file.writeText(
            json.encodeToString(
                JsonArray.serializer(),
                buildJsonArray { reminders.forEach { add(encodeEntry(it)) } },
            ),
        )
    }

    private fun encodeEntry(reminder: ReminderEntry) =
        buildJsonObject {
            put("id", JsonPrimitive(reminder.id))
            put("title", JsonPrimitive(reminder.title))
            // Null fields are left out rather than written as JSON null, and decodeEntry reads an
            // absent key back as null.
            reminder.dueDate?.let { put("dueDate", JsonPrimitive(it)) }
            put("createdAt", JsonPrimitive(reminder.createdAt))
            reminder.completedAt?.let { put("completedAt", JsonPrimitive(it)) }
            reminder.notificationId?.let { put("notificationId", JsonPrimitive(it)) }
        }

    private fun decodeEntry(root: JsonObject): ReminderEntry? {
        val id = root["id"].stringOrNull() ?: return null
        val title = root["title"].stringOrNull() ?: return null
        return ReminderEntry(
            id = id,
            title = title,
            dueDate = root["dueDate"].stringOrNull(),
            createdAt = root["createdAt"].stringOrNull() ?: Instant.now().toString(),
            completedAt = root["completedAt"].stringOrNull(),
            notificationId = root["notificationId"].stringOrNull(),
        )
    }
}
