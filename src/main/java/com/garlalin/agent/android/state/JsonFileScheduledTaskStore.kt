/*
 * Keeps scheduled task entries in a list in memory and mirrors them to a file holding a JSON
 * array. The file is read once, at construction. Each mutating call changes the list under the
 * instance lock and then rewrites the whole file. Entries come back ordered by trigger time.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class JsonFileScheduledTaskStore(private val file: File) : ScheduledTaskStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Loaded during construction, before any method can run, so the file is read on the thread
     * that creates the store.
     */
    private val entries = loadState().toMutableList()

    override fun list(): List<ScheduledTaskEntry> = synchronized(this) {
        entries.sortedBy { it.triggerAtEpochMillis }
    }

    override fun get(id: String): ScheduledTaskEntry? = synchronized(this) {
        entries.firstOrNull { it.id == id }
    }

    override fun upsert(entry: ScheduledTaskEntry) = synchronized(this) {
        // Drops every entry with the same id before appending, so upsert both inserts and
        // replaces; for example, two stored entries with id "a" collapse into the new one.
        val next = entries.filterNot { it.id == entry.id } + entry
        entries.clear()
        entries += next.sortedBy { it.triggerAtEpochMillis }
        persist()
    }

    override fun remove(id: String): Boolean = synchronized(this) {
        val removed = entries.removeAll { it.id == id }
        // Skips the file write when nothing matched.
        if (removed) persist()
        removed
    }

    override fun clear() = synchronized(this) {
        entries.clear()
        persist()
    }

    // An unreadable or malformed file yields an empty list.
    private fun loadState(): List<ScheduledTaskEntry> {
        if (!file.exists()) return emptyList()
        return runCatching {
            // Elements that are not objects, or that decodeEntry rejects, are dropped one by one,
            // but a top-level value that is not an array fails the whole parse and yields an empty
            // list.
            json.parseToJsonElement(file.readText()).jsonArray.mapNotNull { element -> (element as? JsonObject)?.let { decodeEntry(it) } }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        // Creates missing parent directories so the first write into a fresh directory succeeds.
        file.parentFile?.mkdirs()
        val array = JsonArray(entries.sortedBy { it.triggerAtEpochMillis }.map(::encodeEntry))
        file.writeText(json.encodeToString(JsonArray.serializer(), array))
    }

    private fun encodeEntry(entry: ScheduledTaskEntry): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(entry.id))
        put("title", JsonPrimitive(entry.title))
        put("body", JsonPrimitive(entry.body))
        put("triggerAtEpochMillis", JsonPrimitive(entry.triggerAtEpochMillis))
        put("repeatInterval", JsonPrimitive(entry.repeatInterval.rawValue))
        put("mode", JsonPrimitive(entry.mode))
        put("createdAt", JsonPrimitive(entry.createdAt))
        // A null id is written as an empty string, and decodeEntry turns blank values back into
        // null.
        put("sourceConversationId", JsonPrimitive(entry.sourceConversationId ?: ""))
    }

    private fun decodeEntry(root: JsonObject): ScheduledTaskEntry? {
        val id = root["id"].stringOrNull() ?: return null
        val title = root["title"].stringOrNull() ?: return null
        val body = root["body"].stringOrNull() ?: ""
        // Entries without an id, title or trigger time are rejected, while other fields fall back
        // to defaults.
        val triggerAt = root["triggerAtEpochMillis"].longOrNull() ?: return null
        return ScheduledTaskEntry(
            id = id,
            title = title,
            body = body,
            triggerAtEpochMillis = triggerAt,
            repeatInterval = ScheduledTaskRepeatInterval.fromRaw(root["repeatInterval"].stringOrNull()) ?: ScheduledTaskRepeatInterval.NONE,
            mode = root["mode"].stringOrNull() ?: "schedule",
            createdAt = root["createdAt"].stringOrNull() ?: Instant.now().toString(),
            sourceConversationId = root["sourceConversationId"].stringOrNull()?.takeIf { it.isNotBlank() },
        )
    }
}
