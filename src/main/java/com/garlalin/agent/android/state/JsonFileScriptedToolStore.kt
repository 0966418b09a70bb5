/*
 * Keeps scripted tool definitions as pretty-printed JSON files under rootDir. Each live tool sits
 * in current/<name>.json, and every update, deletion or rollback first archives the prior state as
 * history/<name>/v<version>.json, with the name passed through sanitizeName in both paths. Every
 * public method runs while holding this instance's monitor, so read-modify-write sequences on one
 * store don't interleave. Definitions are converted to and from hand-built JsonObject trees.
 * Updates and rollbacks add one to the version and append to the carried-forward changelog.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class JsonFileScriptedToolStore(
    private val rootDir: File,
) : ScriptedToolStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * current holds one file per live tool, while history holds one directory per tool name
     * containing one file per archived version.
     */
    private val currentDir = File(rootDir, "current")
    private val historyDir = File(rootDir, "history")

    /**
     * Creating the directory first makes listFiles return an empty array rather than null for a
     * fresh root. Files that fail to decode are skipped silently, and the result is ordered by
     * tool name.
     */
    override fun listTools(): List<ScriptedToolDefinition> = synchronized(this) {
        currentDir.mkdirs()
        currentDir.listFiles()
            ?.asSequence()
            ?.filter { it.extension == "json" }
            ?.mapNotNull(::decodeToolFile)
            ?.sortedBy { it.name }
            ?.toList()
            .orEmpty()
    }

    override fun getTool(name: String): ScriptedToolDefinition? = synchronized(this) {
        decodeToolFile(currentFile(name))
    }

    /**
     * The name is trimmed, must be non-blank and must not already exist. A supplied createdAt and
     * changelog are kept, and version copies the incoming currentVersion unchanged.
     */
    override fun createTool(definition: ScriptedToolDefinition): ScriptedToolDefinition = synchronized(this) {
        val trimmedName = definition.name.trim()
        require(trimmedName.isNotEmpty()) { "Tool name cannot be blank." }
        // getTool takes the same monitor again, which JVM monitors allow because they are
        // reentrant.
        require(getTool(trimmedName) == null) { "Tool '$trimmedName' already exists." }
        val now = Instant.now().toString()
        val created = definition.copy(
            name = trimmedName,
            createdAt = definition.createdAt.ifBlank { now },
            updatedAt = definition.updatedAt,
            version = definition.currentVersion,
            changelog = definition.changelog.ifEmpty {
                // Only when no changelog is supplied is it seeded with a version-1 entry whose
                // timestamp matches createdAt.
                listOf(
                    ScriptedToolChange(
                        version = 1,
                        timestamp = definition.createdAt.ifBlank { now },
                        summary = "Initial creation",
                        fieldsChanged = listOf("all"),
                    ),
                )
            },
        )
        persist(currentFile(trimmedName), created)
        created
    }

    override fun updateTool(
        name: String,
        summary: String,
        fieldsChanged: List<String>,
        transform: (ScriptedToolDefinition) -> ScriptedToolDefinition,
    ): ScriptedToolDefinition = synchronized(this) {
        val existing = requireNotNull(getTool(name)) { "Tool '$name' not found." }
        // The live state is archived before being overwritten, so it stays reachable by rollback.
        // For example, a tool at version 3 is written to history as v3.json, and the result
        // becomes version 4 with a changelog entry for version 4.
        persistHistory(existing)
        val now = Instant.now().toString()
        val nextVersion = existing.currentVersion + 1
        val updatedDraft = transform(existing)
        // The transform may change any field, but name, createdAt, version, changelog and
        // updatedAt are overwritten afterwards, so it cannot rename the tool or rewrite its
        // history.
        val updated = updatedDraft.copy(
            name = existing.name,
            createdAt = existing.createdAt,
            version = nextVersion,
            changelog = existing.changelog + ScriptedToolChange(
                version = nextVersion,
                timestamp = now,
                summary = summary,
                fieldsChanged = fieldsChanged.ifEmpty { listOf("unknown") },
            ),
            updatedAt = now,
        )
        // The lookup and the write both go through currentFile(name), so they target the same
        // path.
        persist(currentFile(name), updated)
        updated
    }

    override fun deleteTool(name: String): Boolean = synchronized(this) {
        val file = currentFile(name)
        // A missing or undecodable file returns false and leaves history untouched. Otherwise the
        // last state is archived, and the result reports whether File.delete succeeded, so history
        // outlives the live file.
        val existing = decodeToolFile(file) ?: return@synchronized false
        persistHistory(existing)
        file.delete()
    }

    /**
     * Creating the directory means an unknown name yields an empty list. Entries are ordered by
     * ascending version.
     */
    override fun versionHistory(name: String): List<ScriptedToolDefinition> = synchronized(this) {
        val dir = File(historyDir, sanitizeName(name))
        dir.mkdirs()
        dir.listFiles()
            ?.asSequence()
            ?.filter { it.extension == "json" }
            ?.mapNotNull(::decodeToolFile)
            ?.sortedBy { it.currentVersion }
            ?.toList()
            .orEmpty()
    }

    /**
     * The version counter is never rewound. Restoring v2 while the tool is at v5 archives v5 and
     * writes v6 with v2's content, the current changelog and a rollback entry.
     */
    override fun rollback(name: String, targetVersion: Int, summary: String): ScriptedToolDefinition = synchronized(this) {
        val current = requireNotNull(getTool(name)) { "Tool '$name' not found." }
        // Only already archived versions qualify. The live version is archived only afterwards, so
        // targeting it fails unless an earlier operation already archived that number.
        val historical = versionHistory(name).firstOrNull { it.currentVersion == targetVersion }
            ?: throw IllegalArgumentException("Version $targetVersion not found for '$name'.")
        persistHistory(current)
        val now = Instant.now().toString()
        val nextVersion = current.currentVersion + 1
        val restored = historical.copy(
            createdAt = current.createdAt,
            version = nextVersion,
            updatedAt = now,
            changelog = current.changelog + ScriptedToolChange(
                version = nextVersion,
                timestamp = now,
                summary = summary,
                fieldsChanged = listOf("rollback"),
            ),
        )
        persist(currentFile(name), restored)
        restored
    }

    private fun persistHistory(definition: ScriptedToolDefinition) {
        val dir = File(historyDir, sanitizeName(definition.name)).apply { mkdirs() }
        // Archiving the same version number again replaces the earlier file.
        persist(File(dir, "v${definition.currentVersion}.json"), definition)
    }

    private fun currentFile(name: String): File {
        currentDir.mkdirs()
        return File(currentDir, sanitizeName(name) + ".json")
    }

    private fun persist(file: File, definition: ScriptedToolDefinition) {
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(JsonObject.serializer(), encodeTool(definition)))
    }

    // Unreadable or malformed files are treated as missing.
    private fun decodeToolFile(file: File): ScriptedToolDefinition? {
        // runCatching turns read errors, malformed JSON, non-object roots and decode exceptions
        // into null, so callers see such a tool as absent.
        if (!file.exists()) return null
        return runCatching {
            decodeTool(json.parseToJsonElement(file.readText()).jsonObject)
        }.getOrNull()
    }

    private fun encodeTool(definition: ScriptedToolDefinition): JsonObject = buildJsonObject {
        put("name", JsonPrimitive(definition.name))
        put("description", JsonPrimitive(definition.description))
        put("script", JsonPrimitive(definition.script))
        put("createdAt", JsonPrimitive(definition.createdAt))
        // Nullable fields are written as explicit JSON null rather than omitted.
        put("updatedAt", definition.updatedAt?.let(::JsonPrimitive) ?: JsonNull)
        // The version is stored under "version" and read back into the version parameter,
        // defaulting to 1 when absent.
        put("version", JsonPrimitive(definition.currentVersion))
        put("isEnabled", JsonPrimitive(definition.isEnabled))
        put("mode", JsonPrimitive(definition.mode))
        put("proactiveIntervalSeconds", definition.proactiveIntervalSeconds?.let(::JsonPrimitive) ?: JsonNull)
        put("proactiveInstructions", definition.proactiveInstructions?.let(::JsonPrimitive) ?: JsonNull)
        put("parameterNames", buildJsonArray { definition.parameterNames.forEach { add(JsonPrimitive(it)) } })
        put("parameterDescriptions", buildJsonArray { definition.parameterDescriptions.forEach { add(JsonPrimitive(it)) } })
        put("requiredParameters", buildJsonArray { definition.requiredParameters.forEach { add(JsonPrimitive(it)) } })
        put("requiredSecrets", buildJsonArray { definition.requiredSecrets.forEach { add(JsonPrimitive(it)) } })
        put("changelog", buildJsonArray {
            definition.changelog.forEach { change ->
                add(buildJsonObject {
                    put("version", JsonPrimitive(change.version))
                    put("timestamp", JsonPrimitive(change.timestamp))
                    put("summary", JsonPrimitive(change.summary))
                    put("fieldsChanged", buildJsonArray { change.fieldsChanged.forEach { add(JsonPrimitive(it)) } })
                })
            }
        })
    }

    /**
     * A missing name, description or script makes the whole file decode to null. A missing
     * createdAt is filled with the time of the read, so it can differ between reads. isEnabled
     * defaults to true and mode defaults to "standard".
     */
    private fun decodeTool(root: JsonObject): ScriptedToolDefinition? {
        return ScriptedToolDefinition(
            name = root["name"].stringOrNull() ?: return null,
            description = root["description"].stringOrNull() ?: return null,
            parameterNames = root["parameterNames"].stringList(),
            parameterDescriptions = root["parameterDescriptions"].stringList(),
            requiredParameters = root["requiredParameters"].stringList(),
            script = root["script"].stringOrNull() ?: return null,
            createdAt = root["createdAt"].stringOrNull() ?: Instant.now().toString(),
            updatedAt = root["updatedAt"].stringOrNull(),
            version = root["version"].intOrNull() ?: 1,
            changelog = root["changelog"]?.jsonArray?.mapNotNull { element ->
                val obj = element.jsonObject
                // A changelog entry lacking a version, timestamp or summary is dropped on its own.
                // A changelog element that is not an object makes jsonObject throw instead, which
                // decodeToolFile turns into a missing tool.
                ScriptedToolChange(
                    version = obj["version"].intOrNull() ?: return@mapNotNull null,
                    timestamp = obj["timestamp"].stringOrNull() ?: return@mapNotNull null,
                    summary = obj["summary"].stringOrNull() ?: return@mapNotNull null,
                    fieldsChanged = obj["fieldsChanged"].stringList(),
                )
            }.orEmpty(),
            requiredSecrets = root["requiredSecrets"].stringList(),
            isEnabled = root["isEnabled"].booleanOrNull() ?: true,
            mode = root["mode"].stringOrNull() ?: "standard",
            proactiveIntervalSeconds = root["proactiveIntervalSeconds"].intOrNull(),
            proactiveInstructions = root["proactiveInstructions"].stringOrNull(),
        )
    }
}
