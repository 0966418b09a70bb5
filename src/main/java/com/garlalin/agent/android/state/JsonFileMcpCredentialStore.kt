/*
 * Keeps secret maps for each server in memory and mirrors them to a pretty-printed JSON object of
 * objects, keyed by trimmed server name. The file is read once at construction, and every later
 * read is served from memory. Each save or delete swaps in a new snapshot and rewrites the whole
 * file while holding the instance lock.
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

class JsonFileMcpCredentialStore(
    private val file: File
) : McpCredentialStore {

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Replaced as a whole rather than mutated, so a map already handed out by getSecrets does not
     * change after later saves.
     */
    private var snapshot = loadSnapshot()

    override fun getSecrets(serverName: String): Map<String, String> {
        val normalizedName = serverName.trim()
        return synchronized(this) {
            snapshot[normalizedName] ?: emptyMap()
        }
    }

    override fun saveSecrets(serverName: String, secrets: Map<String, String>) {
        val normalizedName = serverName.trim()
        // Keys and values are trimmed before the emptiness filters, so {" token ": " abc ",
        // "note": "  "} becomes {"token": "abc"}; two keys that trim to the same text keep the
        // later value.
        val sanitized = secrets
            .mapKeys { (key, _) -> key.trim() }
            .mapValues { (_, value) -> value.trim() }
            .filterKeys { it.isNotEmpty() }
            .filterValues { it.isNotEmpty() }

        synchronized(this) {
            // Saving an empty or all-blank map removes the server entry instead of storing an
            // empty object.
            snapshot = if (sanitized.isEmpty()) {
                snapshot - normalizedName
            } else {
                snapshot + (normalizedName to sanitized)
            }
            persist(snapshot)
        }
    }

    override fun deleteSecrets(serverName: String) {
        val normalizedName = serverName.trim()
        synchronized(this) {
            snapshot = snapshot - normalizedName
            persist(snapshot)
        }
    }

    private fun loadSnapshot(): Map<String, Map<String, String>> {
        if (!file.exists()) {
            return emptyMap()
        }

        return runCatching {
            // Any failure, such as a server value that is not an object or a nested secret that is
            // not a primitive, discards the whole file and starts empty; JSON null secrets are
            // dropped, and numbers or booleans are kept as their text.
            val root = json.parseToJsonElement(file.readText()).jsonObject
            root.mapValues { (_, value) ->
                value.jsonObject.mapNotNull { (key, rawValue) ->
                    rawValue.jsonPrimitive.contentOrNull?.let { key to it }
                }.toMap()
            }
        }.getOrDefault(emptyMap())
    }

    private fun persist(value: Map<String, Map<String, String>>) {
        file.parentFile?.mkdirs()
        val root = buildJsonObject {
            // Sorting servers and keys makes the written file independent of insertion order.
            value
                .toSortedMap()
                .forEach { (serverName, secrets) ->
                    put(
                        serverName,
                        buildJsonObject {
                            secrets.toSortedMap().forEach { (key, secretValue) ->
                                put(key, JsonPrimitive(secretValue))
                            }
                        }
                    )
                }
        }
        file.writeText(json.encodeToString(JsonObject.serializer(), root))
    }
}
