/*
 * Keeps skills, MCP server entries and plugin records in one in-memory snapshot that is read from
 * a JSON file once at construction and rewritten in full after each change. Reads take the current
 * snapshot under the object's lock. Every mutation goes through updateSnapshot, which swaps in a
 * transformed copy and persists it inside the same lock. Encoding and decoding are hand-written
 * against fixed key names, so the two sides must stay in step. Prompt-time skill selection
 * combines skills forced by name with up to three skills whose match score against the latest user
 * message is positive.
 */
package com.garlalin.agent.android.state

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class JsonFileExtensionsStore(
    private val file: File,
) : ExtensionsStore {
    /**
     * Pretty printing keeps the stored file readable; ignoreUnknownKeys applies only to typed
     * decoding, and the file here is parsed as a generic tree.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Initializers run in declaration order, so json must stay declared above this line because
     * loadSnapshot uses it during construction.
     */
    private var snapshotBacking: ExtensionsSnapshot = loadSnapshot()

    /**
     * The lock only orders this read against a replacement in updateSnapshot; updates assign a new
     * copy rather than changing this one.
     */
    override fun snapshot(): ExtensionsSnapshot {
        synchronized(this) {
            return snapshotBacking
        }
    }

    override fun listSkills(): List<AndroidSkillDefinition> {
        return snapshot().skills.sortedBy { it.name }
    }

    /**
     * Only the lookup name is trimmed; stored names are compared exactly as they are.
     */
    override fun getSkill(name: String): AndroidSkillDefinition? {
        val normalizedName = name.trim()
        return snapshot().skills.firstOrNull { it.name == normalizedName }
    }

    /**
     * Drops any skill with the same name, appends the new one and re-sorts by name; unlike
     * getSkill and removeSkill, the incoming name is not trimmed here.
     */
    override fun upsertSkill(skill: AndroidSkillDefinition) {
        updateSnapshot { current ->
            current.copy(
                skills = (current.skills.filterNot { it.name == skill.name } + skill).sortedBy { it.name },
            )
        }
    }

    /**
     * The flag is set inside the transform, which runs synchronously under the lock before
     * updateSnapshot returns, so it holds the outcome by the time it is returned. The file is
     * rewritten even when nothing matched.
     */
    override fun removeSkill(name: String): Boolean {
        val normalizedName = name.trim()
        var removed = false
        updateSnapshot { current ->
            val filtered = current.skills.filterNot { it.name == normalizedName }
            removed = filtered.size != current.skills.size
            current.copy(skills = filtered.sortedBy { it.name })
        }
        return removed
    }

    /**
     * Returns the updated copy of the skill with the trimmed name, or null when no skill matches;
     * the file is rewritten in either case.
     */
    override fun toggleSkill(name: String, enabled: Boolean): AndroidSkillDefinition? {
        var updatedSkill: AndroidSkillDefinition? = null
        updateSnapshot { current ->
            val updated = current.skills.map { skill ->
                if (skill.name == name.trim()) {
                    skill.copy(isEnabled = enabled).also { updatedSkill = it }
                } else {
                    skill
                }
            }
            current.copy(skills = updated.sortedBy { it.name })
        }
        return updatedSkill
    }

    override fun resolvePromptSkills(
        latestUserMessage: String,
        enabledSkillNames: List<String>,
        skillsEnabled: Boolean,
    ): SkillPromptContext {
        // When skills are off, neither the available list nor any active skill is reported.
        if (!skillsEnabled) {
            return SkillPromptContext(emptyList(), emptyList())
        }

        val available = listSkills().filter { it.isEnabled }
        val forcedNames = enabledSkillNames.toSet()
        val forced = available.filter { it.name in forcedNames }
        // Example: the enabled skills are A, B, C, D and E, the forced names are [B], and the
        // scores are A=2, B=4, C=5, D=0, E=1. B is dropped as forced and D for its zero score,
        // leaving C, A, E in score order. Ties keep name order because the sort is stable and
        // available is already sorted by name.
        val autoMatched = available
            .map { skill -> skill to skill.matchScore(latestUserMessage) }
            .filter { (skill, score) -> score > 0 && skill.name !in forced.map { it.name }.toSet() }
            .sortedByDescending { (_, score) -> score }
            .take(3)
            .map { (skill, _) -> skill }

        return SkillPromptContext(
            availableSkills = available,
            activeSkills = (forced + autoMatched).distinctBy { it.name },
        )
    }

    override fun listMcpServers(): List<AndroidMcpServerConfig> {
        return snapshot().mcpServers.sortedBy { it.name }
    }

    /**
     * Keyed on the name exactly as given, like upsertSkill.
     */
    override fun upsertMcpServer(server: AndroidMcpServerConfig) {
        updateSnapshot { current ->
            current.copy(
                mcpServers = (current.mcpServers.filterNot { it.name == server.name } + server).sortedBy { it.name },
            )
        }
    }

    /**
     * Same flag-in-transform pattern as removeSkill, applied to servers.
     */
    override fun removeMcpServer(name: String): Boolean {
        val normalizedName = name.trim()
        var removed = false
        updateSnapshot { current ->
            val filtered = current.mcpServers.filterNot { it.name == normalizedName }
            removed = filtered.size != current.mcpServers.size
            current.copy(mcpServers = filtered.sortedBy { it.name })
        }
        return removed
    }

    override fun listPlugins(): List<AndroidPluginRecord> {
        return snapshot().plugins.sortedBy { it.name }
    }

    /**
     * Plugins are matched by id but ordered by name, so records with different ids may share a
     * name.
     */
    override fun upsertPlugin(record: AndroidPluginRecord) {
        updateSnapshot { current ->
            current.copy(
                plugins = (current.plugins.filterNot { it.id == record.id } + record).sortedBy { it.name },
            )
        }
    }

    /**
     * The transform, the assignment and the file write all happen under one lock, so concurrent
     * updates through this instance do not interleave. If persisting throws, the exception reaches
     * the caller while the in-memory snapshot already holds the new value.
     */
    private fun updateSnapshot(transform: (ExtensionsSnapshot) -> ExtensionsSnapshot) {
        synchronized(this) {
            snapshotBacking = transform(snapshotBacking)
            persist(snapshotBacking)
        }
    }

    /**
     * A missing file yields an empty snapshot without creating the file; the file first appears on
     * the first update.
     */
    private fun loadSnapshot(): ExtensionsSnapshot {
        if (!file.exists()) {
            return ExtensionsSnapshot()
        }

        // A read or parse failure, a root that is not an object, or a section that is not an array
        // makes the call throw. In any of these cases the whole load falls back to an empty
        // snapshot, which the next update then writes over the file.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            decodeSnapshot(root)
        }.getOrDefault(ExtensionsSnapshot())
    }

    private fun persist(snapshot: ExtensionsSnapshot) {
        // Creates missing parent directories; a file with no parent path skips this step.
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(JsonObject.serializer(), encodeSnapshot(snapshot)))
    }

    /**
     * Writes every field, with error written as an explicit null when absent; the key names here
     * must match those read by the decode functions.
     */
    private fun encodeSnapshot(snapshot: ExtensionsSnapshot): JsonObject {
        return buildJsonObject {
            put(
                "skills",
                buildJsonArray {
                    snapshot.skills.forEach { skill ->
                        add(
                            buildJsonObject {
                                put("name", JsonPrimitive(skill.name))
                                put("description", JsonPrimitive(skill.description))
                                put("instructions", JsonPrimitive(skill.instructions))
                                put("isEnabled", JsonPrimitive(skill.isEnabled))
                                put("version", JsonPrimitive(skill.version))
                                put(
                                    "triggers",
                                    buildJsonArray {
                                        skill.triggers.forEach { trigger -> add(JsonPrimitive(trigger)) }
                                    },
                                )
                            },
                        )
                    }
                },
            )
            put(
                "mcpServers",
                buildJsonArray {
                    snapshot.mcpServers.forEach { server ->
                        add(
                            buildJsonObject {
                                put("name", JsonPrimitive(server.name))
                                put("url", JsonPrimitive(server.url))
                                put("isEnabled", JsonPrimitive(server.isEnabled))
                                put(
                                    "toolNames",
                                    buildJsonArray {
                                        server.toolNames.forEach { toolName -> add(JsonPrimitive(toolName)) }
                                    },
                                )
                            },
                        )
                    }
                },
            )
            put(
                "plugins",
                buildJsonArray {
                    snapshot.plugins.forEach { plugin ->
                        add(
                            buildJsonObject {
                                put("id", JsonPrimitive(plugin.id))
                                put("name", JsonPrimitive(plugin.name))
                                put("description", JsonPrimitive(plugin.description))
                                put("version", JsonPrimitive(plugin.version))
                                // Status is stored by its wireName and read back through
                                // AndroidPluginStatus.fromWireName.
                                put("status", JsonPrimitive(plugin.status.wireName))
                                put("toolCount", JsonPrimitive(plugin.toolCount))
                                put("hookCount", JsonPrimitive(plugin.hookCount))
                                put("error", plugin.error?.let(::JsonPrimitive) ?: JsonNull)
                            },
                        )
                    }
                },
            )
        }
    }

    private fun decodeSnapshot(root: JsonObject): ExtensionsSnapshot {
        // Elements that are not objects, or that their decoder rejects, are dropped one by one
        // instead of failing the load; a missing section becomes an empty list.
        val skills = root["skills"]?.jsonArray
            ?.mapNotNull { element -> (element as? JsonObject)?.let { decodeSkill(it) } }
            .orEmpty()
        val mcpServers = root["mcpServers"]?.jsonArray
            ?.mapNotNull { element -> (element as? JsonObject)?.let { decodeMcpServer(it) } }
            .orEmpty()
        val plugins = root["plugins"]?.jsonArray
            ?.mapNotNull { element -> (element as? JsonObject)?.let { decodePlugin(it) } }
            .orEmpty()
        return ExtensionsSnapshot(
            skills = skills,
            mcpServers = mcpServers,
            plugins = plugins,
        )
    }

    /**
     * A skill is skipped when name, description or instructions yields null. When isEnabled yields
     * null it defaults to true, and a null version becomes "1.0.0". Trigger entries that yield
     * null are dropped.
     */
    private fun decodeSkill(root: JsonObject): AndroidSkillDefinition? {
        val name = root["name"].stringOrNull() ?: return null
        val description = root["description"].stringOrNull() ?: return null
        val instructions = root["instructions"].stringOrNull() ?: return null
        return AndroidSkillDefinition(
            name = name,
            description = description,
            instructions = instructions,
            triggers = root["triggers"]?.jsonArray
                ?.mapNotNull { it.stringOrNull() }
                .orEmpty(),
            isEnabled = root["isEnabled"].booleanOrNull() ?: true,
            version = root["version"].stringOrNull() ?: "1.0.0",
        )
    }

    private fun decodeMcpServer(root: JsonObject): AndroidMcpServerConfig? {
        // The return null inside an argument exits decodeMcpServer before the config is built, so
        // a server lacking name or url is skipped.
        return AndroidMcpServerConfig(
            name = root["name"].stringOrNull() ?: return null,
            url = root["url"].stringOrNull() ?: return null,
            toolNames = root["toolNames"]?.jsonArray
                ?.mapNotNull { it.stringOrNull() }
                .orEmpty(),
            isEnabled = root["isEnabled"].booleanOrNull() ?: true,
        )
    }

    private fun decodePlugin(root: JsonObject): AndroidPluginRecord? {
        // Only id and name are required. Description falls back to empty, version to "1.0.0" and
        // the counts to 0, while error stays null when absent.
        return AndroidPluginRecord(
            id = root["id"].stringOrNull() ?: return null,
            name = root["name"].stringOrNull() ?: return null,
            description = root["description"].stringOrNull().orEmpty(),
            version = root["version"].stringOrNull() ?: "1.0.0",
            status = AndroidPluginStatus.fromWireName(root["status"].stringOrNull()),
            toolCount = root["toolCount"].intOrNull() ?: 0,
            hookCount = root["hookCount"].intOrNull() ?: 0,
            error = root["error"].stringOrNull(),
        )
    }
}
