/*
 * Keeps a list of project tasks in memory and mirrors it to one JSON array file. The list is read
 * once when the store is built, and each create, delete or applied update rewrites the whole file
 * from it. All reads and writes of the list lock on the store instance, which keeps memory and
 * disk in step within one instance. Callers find tasks by full id or by id prefix, and encodeTask
 * and decodeTask map entries to and from JSON objects.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class JsonFileTaskStore(
    private val file: File,
) : TaskStore {
    /**
     * Pretty printing keeps the stored file readable and editable by hand.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * Must stay declared after json, because loadState uses it and property initialisers run in
     * declaration order.
     */
    private val tasks = loadState().toMutableList()

    /**
     * Returns a new list sorted newest first; a null filter keeps every status.
     */
    override fun list(filterStatus: ProjectTaskStatus?): List<ProjectTaskEntry> = synchronized(this) {
        tasks.asSequence()
            .filter { filterStatus == null || it.status == filterStatus }
            .sortedByDescending { it.createdInstant() }
            .toList()
    }

    override fun create(
        title: String,
        description: String,
        priority: ProjectTaskPriority,
        tags: List<String>,
        conversationId: String?,
    ): ProjectTaskEntry {
        // Taken once so createdAt and updatedAt start equal; tags are deduplicated keeping their
        // first occurrence order.
        val now = Instant.now().toString()
        val task = ProjectTaskEntry(
            title = title,
            description = description,
            priority = priority,
            createdAt = now,
            updatedAt = now,
            conversationId = conversationId,
            tags = tags.distinct(),
        )
        synchronized(this) {
            tasks += task
            persist()
        }
        return task
    }

    override fun get(idOrPrefix: String): ProjectTaskEntry? = synchronized(this) {
        resolve(idOrPrefix)
    }

    /**
     * A null from transform leaves the task and file untouched. Otherwise id and createdAt are
     * copied back from the stored task and updatedAt is set to now, so a transform cannot rename
     * or backdate a task.
     */
    override fun update(idOrPrefix: String, transform: (ProjectTaskEntry) -> ProjectTaskEntry?): ProjectTaskEntry? = synchronized(this) {
        val current = resolve(idOrPrefix) ?: return null
        val index = tasks.indexOfFirst { it.id == current.id }
        if (index < 0) return null
        val next = transform(current)?.copy(
            id = current.id,
            createdAt = current.createdAt,
            updatedAt = Instant.now().toString(),
        ) ?: return null
        tasks[index] = next
        persist()
        next
    }

    override fun delete(idOrPrefix: String): ProjectTaskEntry? = synchronized(this) {
        val task = resolve(idOrPrefix) ?: return null
        // Matches by id, so every entry sharing that id is dropped.
        tasks.removeAll { it.id == task.id }
        persist()
        task
    }

    override fun count(): Int = synchronized(this) { tasks.size }

    /**
     * An exact id wins; otherwise the first task in list order whose id starts with the trimmed
     * text, ignoring case. With ids abc1 then abc2 in the list, "ABC" returns abc1.
     */
    private fun resolve(idOrPrefix: String): ProjectTaskEntry? {
        val needle = idOrPrefix.trim()
        return tasks.firstOrNull { it.id == needle } ?: tasks.firstOrNull { it.id.startsWith(needle, ignoreCase = true) }
    }

    private fun loadState(): List<ProjectTaskEntry> {
        if (!file.exists()) return emptyList()
        // Any unreadable or non-array file yields an empty list, and the next persist then
        // overwrites that file with only the tasks created since. Non-object entries are skipped.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonArray
            root.mapNotNull { element -> (element as? JsonObject)?.let { decodeTask(it) } }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        file.parentFile?.mkdirs()
        val array = buildJsonArray {
            // Same newest-first order as list, so a reload yields that order too.
            tasks.sortedByDescending { it.createdInstant() }.forEach { add(encodeTask(it)) }
        }
        file.writeText(json.encodeToString(JsonArray.serializer(), array))
    }

    private fun encodeTask(task: ProjectTaskEntry): JsonObject = buildJsonObject {
        put("id", task.id)
        put("title", task.title)
        put("description", task.description)
        put("status", task.status.rawValue)
        put("priority", task.priority.rawValue)
        put("createdAt", task.createdAt)
        put("updatedAt", task.updatedAt)
        // Null optional fields are written as empty strings; decodeTask maps blank strings back to
        // null.
        put("conversationId", task.conversationId.orEmpty())
        put("assignedAgent", task.assignedAgent.orEmpty())
        put("tags", buildJsonArray {
            task.tags.forEach { add(it) }
        })
        put("notes", task.notes.orEmpty())
    }

    /**
     * Entries lacking a string id or title are skipped. Other gaps get defaults: no status becomes
     * PENDING, no priority MEDIUM, and a missing updatedAt falls back to createdAt and then to
     * now.
     */
    private fun decodeTask(root: JsonObject): ProjectTaskEntry? {
        val id = root["id"].stringOrNull() ?: return null
        val title = root["title"].stringOrNull() ?: return null
        return ProjectTaskEntry(
            id = id,
            title = title,
            description = root["description"].stringOrNull().orEmpty(),
            status = ProjectTaskStatus.fromRaw(root["status"].stringOrNull()) ?: ProjectTaskStatus.PENDING,
            priority = ProjectTaskPriority.fromRaw(root["priority"].stringOrNull()) ?: ProjectTaskPriority.MEDIUM,
            createdAt = root["createdAt"].stringOrNull() ?: Instant.now().toString(),
            updatedAt = root["updatedAt"].stringOrNull() ?: root["createdAt"].stringOrNull() ?: Instant.now().toString(),
            conversationId = root["conversationId"].stringOrNull()?.takeIf { it.isNotBlank() },
            assignedAgent = root["assignedAgent"].stringOrNull()?.takeIf { it.isNotBlank() },
            tags = root["tags"]?.jsonArray?.mapNotNull { it.stringOrNull() }.orEmpty(),
            notes = root["notes"].stringOrNull()?.takeIf { it.isNotBlank() },
        )
    }
}
