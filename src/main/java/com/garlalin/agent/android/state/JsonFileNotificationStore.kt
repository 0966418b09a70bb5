/*
 * Keeps scheduled notification records in memory and mirrors them to a JSON array file. The file
 * is read once, when the store is built. After that, reads come from the in-memory list, and every
 * change rewrites the whole file sorted by scheduled time. All public methods lock on the store
 * instance, so the list and the file change together.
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

class JsonFileNotificationStore(private val file: File) : NotificationStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * Declared after json because property initializers run in order and loadState uses json.
     */
    private val records = loadState().toMutableList()

    override fun list(): List<ScheduledNotificationRecord> = synchronized(this) {
        records.sortedBy { it.scheduledAtEpochMillis }
    }

    override fun get(id: String): ScheduledNotificationRecord? = synchronized(this) {
        records.firstOrNull { it.id == id }
    }

    override fun upsert(record: ScheduledNotificationRecord) {
        synchronized(this) {
            // Drops every record with this id, not only the first, so a file that held two entries
            // for id "a" ends up with one after an upsert of "a".
            val updated = records
                .filterNot { it.id == record.id }
                .plus(record)
            records.clear()
            // sortedBy is stable, so a new record with the same time as an existing one lands
            // after it.
            records.addAll(updated.sortedBy { it.scheduledAtEpochMillis })
            persist()
        }
    }

    override fun remove(id: String): Boolean = synchronized(this) {
        val removed = records.removeAll { it.id == id }
        // The disk write is skipped when no record matched.
        if (removed) persist()
        removed
    }

    private fun loadState(): List<ScheduledNotificationRecord> {
        if (!file.exists()) return emptyList()
        // A missing file, unreadable text, invalid JSON or a root that is not an array all give an
        // empty store.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonArray
            // Non-object entries and entries missing id, title or scheduledAtEpochMillis are
            // dropped, not failed on.
            root.mapNotNull { element -> (element as? JsonObject)?.let { decodeRecord(it) } }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        // parentFile is null for a bare file name, and then no directory is created.
        file.parentFile?.mkdirs()
        val array = JsonArray(records.sortedBy { it.scheduledAtEpochMillis }.map { encodeRecord(it) })
        file.writeText(json.encodeToString(JsonArray.serializer(), array))
    }

    private fun encodeRecord(record: ScheduledNotificationRecord): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(record.id))
        put("title", JsonPrimitive(record.title))
        put("body", JsonPrimitive(record.body))
        put("scheduledAtEpochMillis", JsonPrimitive(record.scheduledAtEpochMillis))
        put("createdAt", JsonPrimitive(record.createdAt))
    }

    private fun decodeRecord(root: JsonObject): ScheduledNotificationRecord? {
        val id = root["id"].stringOrNull() ?: return null
        val title = root["title"].stringOrNull() ?: return null
        val body = root["body"].stringOrNull().orEmpty()
        val scheduledAt = root["scheduledAtEpochMillis"].longOrNull() ?: return null
        // Records without createdAt get the load time, and that value is written back on the next
        // persist.
        val createdAt = root["createdAt"].stringOrNull() ?: Instant.now().toString()
        return ScheduledNotificationRecord(
            id = id,
            title = title,
            body = body,
            scheduledAtEpochMillis = scheduledAt,
            createdAt = createdAt,
        )
    }
}
