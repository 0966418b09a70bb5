/*
 * Holds the focus-mode settings in a volatile field, loaded from a JSON file at construction and
 * rewritten on every update. update applies the caller's transform under a lock, persists the
 * result, then publishes it, so snapshot() reads need no lock and only see values that were
 * written. Missing or unparsable fields fall back one by one to their defaults.
 */
package com.garlalin.agent.android.state

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class JsonFileFocusModeStore(
    private val file: File,
) : FocusModeStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    @Volatile
    private var snapshotBacking: FocusModeSnapshot = load()

    override fun snapshot(): FocusModeSnapshot = snapshotBacking

    override fun update(transform: (FocusModeSnapshot) -> FocusModeSnapshot): FocusModeSnapshot {
        return synchronized(this) {
            val updated = transform(snapshotBacking)
            persist(updated)
            snapshotBacking = updated
            updated
        }
    }

    private fun load(): FocusModeSnapshot {
        if (!file.exists()) {
            return FocusModeSnapshot()
        }
        // Malformed JSON or a root that is not an object fails the whole parse and yields a
        // default snapshot.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            // toBooleanStrictOrNull accepts only "true" or "false", so "yes" for muteChannels
            // yields its default true, while a stored JSON null endTimeEpochMillis gives "null",
            // which toLongOrNull turns into null.
            FocusModeSnapshot(
                isActive = root["isActive"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
                endTimeEpochMillis = root["endTimeEpochMillis"]?.jsonPrimitive?.content?.toLongOrNull(),
                autoReply = root["autoReply"]?.jsonPrimitive?.contentOrNull,
                muteChannels = root["muteChannels"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: true,
                pauseChannels = root["pauseChannels"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
            )
        }.getOrElse { FocusModeSnapshot() }
    }

    private fun persist(snapshot: FocusModeSnapshot) {
        file.parentFile?.mkdirs()
        file.writeText(
            json.encodeToString(
                JsonObject.serializer(),
                buildJsonObject {
                    put("isActive", snapshot.isActive)
                    // A null endTimeEpochMillis or autoReply is written as JSON null, which load
                    // reads back as null.
                    put("endTimeEpochMillis", snapshot.endTimeEpochMillis)
                    put("autoReply", snapshot.autoReply)
                    put("muteChannels", snapshot.muteChannels)
                    put("pauseChannels", snapshot.pauseChannels)
                },
            ),
        )
    }
}
