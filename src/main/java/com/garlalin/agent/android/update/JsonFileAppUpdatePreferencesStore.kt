package com.garlalin.agent.android.update

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class JsonFileAppUpdatePreferencesStore(
    private val file: File,
) : AppUpdatePreferencesStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    @Volatile
    private var snapshotBacking: AppUpdatePreferences = load()

    override fun snapshot(): AppUpdatePreferences = snapshotBacking

    override fun saveSkippedVersion(version: String) {
        synchronized(this) {
            val updated = snapshotBacking.copy(skippedVersion = version)
            file.parentFile?.mkdirs()
            file.writeText(
                json.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject { put("skippedVersion", updated.skippedVersion) },
                ),
            )
            snapshotBacking = updated
        }
    }

    private fun load(): AppUpdatePreferences {
        if (!file.exists()) {
            return AppUpdatePreferences()
        }
        // A malformed file falls back to defaults instead of failing construction.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            AppUpdatePreferences(skippedVersion = root["skippedVersion"]?.jsonPrimitive?.contentOrNull)
        }.getOrElse { AppUpdatePreferences() }
    }
}
