/*
 * Keeps channel configs and a device id in memory, loaded once from a JSON file when the store is
 * built and rewritten in full after every change. Reads return the cached snapshot, while
 * upsertConfig and removeConfig replace it under the object's lock and then persist it. Loading
 * falls back to defaults for missing or malformed fields, and to a default snapshot when the file
 * is absent or unreadable.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class JsonFileChannelRegistryStore(
    private val file: File,
) : ChannelRegistryStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Runs during construction, so json must be declared above this line or loadSnapshot would see
     * it uninitialized.
     */
    private var snapshotBacking: ChannelRegistrySnapshot = loadSnapshot()

    @Synchronized
    override fun snapshot(): ChannelRegistrySnapshot = snapshotBacking

    /**
     * Only snapshot() holds the lock, so callers get one consistent list, which is sorted again by
     * name here.
     */
    override fun listConfigs(): List<AndroidChannelConfig> = snapshot().configs.sortedBy { it.name }

    /**
     * Only the argument is trimmed, so " abc " finds a stored id "abc" but not a stored id " abc".
     */
    override fun getConfig(channelId: String): AndroidChannelConfig? =
        snapshot().configs.firstOrNull { it.id == channelId.trim() }

    @Synchronized
    override fun upsertConfig(config: AndroidChannelConfig) {
        // Dropping every entry with the same id before appending makes this a replace-or-insert,
        // leaving at most one config per id.
        val updated = snapshotBacking.configs
            .filterNot { it.id == config.id }
            .plus(config)
            .sortedBy { it.name }
        snapshotBacking = snapshotBacking.copy(configs = updated)
        // Persisting inside the lock keeps file writes in the same order as memory updates; if the
        // write throws, memory already holds the change.
        persist(snapshotBacking)
    }

    @Synchronized
    override fun removeConfig(channelId: String): Boolean {
        val normalizedId = channelId.trim()
        val current = snapshotBacking.configs
        val updated = current.filterNot { it.id == normalizedId }
        // A smaller list means at least one entry matched; every entry with that id is removed,
        // and nothing is written when none matched.
        val removed = updated.size != current.size
        if (removed) {
            snapshotBacking = snapshotBacking.copy(configs = updated.sortedBy { it.name })
            persist(snapshotBacking)
        }
        return removed
    }

    private fun loadSnapshot(): ChannelRegistrySnapshot {
        if (!file.exists()) {
            return ChannelRegistrySnapshot()
        }
        return try {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            // A missing or blank deviceId gets a fresh UUID, which reaches the file only on the
            // next persist.
            val deviceId = root["deviceId"]?.jsonPrimitive?.contentOrNull?.ifBlank { null }
                ?: UUID.randomUUID().toString()
            val configs = root["configs"]?.jsonArray
                ?.mapNotNull { element -> (element as? JsonObject)?.let { decodeConfig(it) } }
                .orEmpty()
                .sortedBy { it.name }
            ChannelRegistrySnapshot(deviceId = deviceId, configs = configs)
        } catch (_: Throwable) {
            ChannelRegistrySnapshot()
        }
    }

    private fun persist(snapshot: ChannelRegistrySnapshot) {
        file.parentFile?.mkdirs()
        val root = buildJsonObject {
            put("deviceId", JsonPrimitive(snapshot.deviceId))
            put(
                "configs",
                buildJsonArray {
                    snapshot.configs.forEach { config ->
                        add(encodeConfig(config))
                    }
                },
            )
        }
        file.writeText(json.encodeToString(JsonObject.serializer(), root))
    }

    private fun encodeConfig(config: AndroidChannelConfig): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(config.id))
        put("type", JsonPrimitive(config.type.wireName))
        put("name", JsonPrimitive(config.name))
        put("isEnabled", JsonPrimitive(config.isEnabled))
        put("autoConnect", JsonPrimitive(config.autoConnect))
        put("createdAt", JsonPrimitive(config.createdAt))
        put(
            "credentials",
            buildJsonObject {
                // Sorting the keys gives stable output across writes.
                config.credentials.toSortedMap().forEach { (key, value) ->
                    put(key, JsonPrimitive(value))
                }
            },
        )
    }

    private fun decodeConfig(root: JsonObject): AndroidChannelConfig? {
        // A missing or unknown type makes this return null, and mapNotNull in loadSnapshot then
        // drops the entry.
        val type = AndroidChannelType.fromWireName(root["type"]?.jsonPrimitive?.contentOrNull) ?: return null
        return AndroidChannelConfig(
            id = root["id"]?.jsonPrimitive?.contentOrNull ?: UUID.randomUUID().toString(),
            type = type,
            name = root["name"]?.jsonPrimitive?.contentOrNull ?: type.displayName,
            isEnabled = root["isEnabled"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
            autoConnect = root["autoConnect"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true,
            credentials = root["credentials"]?.jsonObject
                ?.mapNotNull { (key, value) ->
                    value.jsonPrimitive.contentOrNull?.let { key to it }
                }
                ?.toMap()
                .orEmpty(),
            createdAt = root["createdAt"]?.jsonPrimitive?.contentOrNull ?: Instant.now().toString(),
        )
    }
}
