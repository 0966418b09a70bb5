/*
 * Keeps each tool's secrets as a map of trimmed name to key/value strings, loaded once from a JSON
 * file when the store is built. Reads are served from that in-memory snapshot. Every save or
 * delete builds a new snapshot under the instance lock and then rewrites the whole file from it. A
 * missing or unparsable file starts the store empty. Tool names are trimmed on every call, so "
 * web" and "web" refer to the same entry.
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

class JsonFileToolSecretStore(
    private val file: File,
) : ToolSecretStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * Read only at construction, so later edits to the file by anything else are not seen until a
     * new instance is made.
     */
    private var snapshot: Map<String, Map<String, String>> = loadSnapshot()

    override fun getSecrets(toolName: String): Map<String, String> = synchronized(this) {
        snapshot[toolName.trim()].orEmpty()
    }

    override fun saveSecrets(toolName: String, secrets: Map<String, String>) = synchronized(this) {
        val normalizedToolName = toolName.trim()
        // If two keys become equal after trimming, mapKeys keeps the later entry; e.g. {" k ":" v
        // ", "x":"  "} cleans to {"k":"v"}.
        val cleaned = secrets
            .mapKeys { it.key.trim() }
            .mapValues { it.value.trim() }
            .filterKeys { it.isNotEmpty() }
            .filterValues { it.isNotEmpty() }
        // When nothing survives cleaning, the tool's entry is removed rather than stored as an
        // empty object.
        snapshot = if (cleaned.isEmpty()) {
            snapshot - normalizedToolName
        } else {
            snapshot + (normalizedToolName to cleaned)
        }
        // Writing while still holding the lock keeps the file in step with the order of snapshot
        // updates.
        persist(snapshot)
    }

    override fun deleteSecrets(toolName: String) = synchronized(this) {
        snapshot = snapshot - toolName.trim()
        persist(snapshot)
    }

    private fun loadSnapshot(): Map<String, Map<String, String>> {
        if (!file.exists()) return emptyMap()
        // Any parse failure or wrong shape, such as a non-object tool value or a nested array,
        // discards the whole file as empty, and JSON nulls are dropped.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            root.mapValues { (_, value) ->
                value.jsonObject.mapNotNull { (key, item) ->
                    item.jsonPrimitive.contentOrNull?.let { key to it }
                }.toMap()
            }
        }.getOrDefault(emptyMap())
    }

    private fun persist(snapshot: Map<String, Map<String, String>>) {
        file.parentFile?.mkdirs()
        val root = buildJsonObject {
            // Sorting both levels makes the written file identical for equal contents.
            snapshot.toSortedMap().forEach { (toolName, secrets) ->
                put(
                    toolName,
                    buildJsonObject {
                        secrets.toSortedMap().forEach { (key, value) ->
                            put(key, JsonPrimitive(value))
                        }
                    },
                )
            }
        }
        file.writeText(json.encodeToString(JsonObject.serializer(), root))
    }
}
