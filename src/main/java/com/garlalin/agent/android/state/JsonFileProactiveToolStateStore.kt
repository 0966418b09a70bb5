/*
 * Keeps a running flag and an optional conversation id for each tool in a JSON object file keyed
 * by tool name. Nothing is cached: every call re-reads the file through load, and each setter
 * writes the full map back, so edits made to the file between calls are picked up. Tool names are
 * trimmed on every lookup, write and decode. Locking is on the store instance only.
 */
package com.garlalin.agent.android.state

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class JsonFileProactiveToolStateStore(private val file: File) : ProactiveToolStateStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    override fun snapshot(): List<ProactiveToolState> = synchronized(this) {
        load().values.sortedBy { it.toolName }
    }

    override fun getState(toolName: String): ProactiveToolState? = synchronized(this) {
        load()[toolName.trim()]
    }

    override fun setRunning(toolName: String, running: Boolean): ProactiveToolState = synchronized(this) {
        val normalized = toolName.trim()
        // Only the setters reject blank names. getState and remove with a blank name just find
        // nothing, because decodeState never produces a blank key.
        require(normalized.isNotBlank()) { "Tool name cannot be blank." }
        val states = load().toMutableMap()
        val updated = (states[normalized] ?: ProactiveToolState(toolName = normalized))
            .copy(isRunning = running)
        states[normalized] = updated
        persist(states)
        updated
    }

    override fun setConversationId(toolName: String, conversationId: String?): ProactiveToolState = synchronized(this) {
        val normalized = toolName.trim()
        require(normalized.isNotBlank()) { "Tool name cannot be blank." }
        val states = load().toMutableMap()
        val current = states[normalized] ?: ProactiveToolState(toolName = normalized)
        // Blank ids become null, so "  " is stored as null and " c1 " as "c1".
        val updated = current.copy(conversationId = conversationId?.trim()?.takeIf { it.isNotBlank() })
        states[normalized] = updated
        persist(states)
        updated
    }

    override fun remove(toolName: String): Boolean = synchronized(this) {
        val states = load().toMutableMap()
        val removed = states.remove(toolName.trim()) != null
        if (removed) persist(states)
        removed
    }

    private fun load(): Map<String, ProactiveToolState> {
        // Any read or parse failure gives an empty map, so the next setter rewrites the file with
        // only that one tool.
        if (!file.exists()) return emptyMap()
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            // Keys that trim to the same name collide in associateBy, and the later entry wins.
            root.entries
                .mapNotNull { (name, value) -> (value as? JsonObject)?.let { decodeState(name, it) } }
                .associateBy { it.toolName }
        }.getOrDefault(emptyMap())
    }

    private fun persist(states: Map<String, ProactiveToolState>) {
        file.parentFile?.mkdirs()
        val root = buildJsonObject {
            states.toSortedMap().forEach { (toolName, state) ->
                put(
                    toolName,
                    buildJsonObject {
                        put("isRunning", JsonPrimitive(state.isRunning))
                        // A null id is written as an empty string, which decodeState turns back
                        // into null.
                        put("conversationId", JsonPrimitive(state.conversationId ?: ""))
                    },
                )
            }
        }
        file.writeText(json.encodeToString(JsonObject.serializer(), root))
    }

    private fun decodeState(toolName: String, root: JsonObject): ProactiveToolState? {
        val normalizedTool = toolName.trim()
        if (normalizedTool.isBlank()) return null
        // Only a primitive whose content is exactly "true" or "false" is read, and anything else,
        // including a missing key or JSON null, counts as false. A nested object or array here
        // makes jsonPrimitive throw, which empties the whole load.
        val isRunning = root["isRunning"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false
        val conversationId = root["conversationId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        return ProactiveToolState(
            toolName = normalizedTool,
            isRunning = isRunning,
            conversationId = conversationId,
        )
    }
}
