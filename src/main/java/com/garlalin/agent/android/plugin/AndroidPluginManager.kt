/*
 * Finds script plugins under rootDir/plugins, loads each one through the shared runtime, and
 * publishes their tools, status records and cleanup callbacks. reload is the main path: it runs
 * the previous cleanups and rebuilds all three collections from disk and the ExtensionsStore
 * without the lock. It then swaps them in under one lock and writes every record back to the
 * store. enable stores the new status and reloads everything, while disable tears down only that
 * plugin in memory. Readers take snapshots of the backing fields under the same lock.
 */
package com.garlalin.agent.android.plugin

import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.state.AndroidPluginRecord
import com.garlalin.agent.android.state.AndroidPluginStatus
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.tools.AndroidAgentTool
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient

internal const val MAX_PLUGIN_CALL_DEPTH = 5
internal const val MAX_PLUGIN_HTTP_BODY_CHARS = 100000

/**
 * Turns each run of characters other than letters, digits, dot, underscore and hyphen into one
 * underscore; for example "my plugin!" becomes "my_plugin_".
 */
internal fun sanitizePluginName(name: String): String =
    name.replace("[^A-Za-z0-9._-]+".toRegex(), "_")

internal inline fun <K, V> Map<K, V>.mapValuesNotNull(
    transform: (Map.Entry<K, V>) -> V?,
): Map<K, V> {
    val destination = LinkedHashMap<K, V>()
    for (entry in entries) {
        val transformed = transform(entry) ?: continue
        destination[entry.key] = transformed
    }
    return destination
}

class AndroidPluginManager(
    private val rootDir: File,
    private val store: ExtensionsStore,
    private val callFactory: Call.Factory = OkHttpClient(),
    private val callTool: suspend (ToolCallRequest) -> ToolResult
) {
    /**
     * Each subdirectory here is one candidate plugin for discoverPlugins.
     */
    private val pluginsDir = File(rootDir, "plugins")
    /**
     * Shared by every loaded plugin; tool wrappers call back into it with the plugin source and
     * the original tool name.
     */
    internal val runtime = RhinoPluginRuntime(rootDir, callFactory, callTool)
    /**
     * Guards the three backing fields below, which are replaced whole and never changed in place,
     * so a reader keeps a consistent snapshot.
     */
    private val lock = Any()
    private var dynamicToolsBacking: List<AndroidAgentTool> = emptyList()
    private var recordsBacking: Map<String, AndroidPluginRecord> = emptyMap()
    private var cleanupTasksBacking: Map<String, suspend () -> Unit> = emptyMap()

    /**
     * Same as reload; on the first call there are no cleanups to run.
     */
    suspend fun initialize() {
        reload()
    }

    suspend fun reload() {
        // Cleanups are copied out under the lock and run outside it, because they suspend and a
        // synchronized block cannot contain a suspension point.
        val existingCleanups = synchronized(lock) { cleanupTasksBacking.values.toList() }
        // runCatching swallows a failing cleanup, so the remaining cleanups and the reload still
        // run.
        existingCleanups.forEach { cleanup -> runCatching { cleanup() } }

        // Stored status decides whether a discovered plugin is loaded. A plugin that is in the
        // store but no longer on disk gets no new record in this pass.
        val storedById = store.listPlugins().associateBy { it.id }
        val discovered = discoverPlugins()
        val nextTools = mutableListOf<AndroidAgentTool>()
        val nextRecords = linkedMapOf<String, AndroidPluginRecord>()
        val nextCleanups = linkedMapOf<String, suspend () -> Unit>()
        // Shared by all plugins in this pass, so exposed tool names are unique across plugins, not
        // only within one.
        val usedToolNames = linkedSetOf<String>()

        for (source in discovered) {
            val stored = storedById[source.manifest.id]
            // A plugin with no stored record counts as enabled; only an explicit DISABLED status
            // skips loading.
            if (stored?.status == AndroidPluginStatus.DISABLED) {
                nextRecords[source.manifest.id] = AndroidPluginRecord(
                    id = source.manifest.id,
                    name = source.manifest.name,
                    description = source.manifest.description,
                    version = source.manifest.version,
                    status = AndroidPluginStatus.DISABLED,
                    toolCount = 0,
                    hookCount = 0
                )
                continue
            }
            // Only exceptions from runtime.load are caught here. They produce a FAILED record
            // holding the message, and none of that plugin's tools or cleanup are published.
            runCatching {
                runtime.load(source)
            }.onSuccess { instance ->
                val wrappedTools = instance.tools.map { tool ->
                    val globalToolName = uniqueToolName(
                        pluginId = source.manifest.id,
                        toolName = tool.definition.name,
                        used = usedToolNames
                    ).also { usedToolNames.add(it) }
                    // The wrapper is exposed under the global name but calls the runtime with the
                    // plugin's own tool name.
                    PluginDynamicTool(
                        exposedName = globalToolName,
                        originalDefinition = tool.definition,
                        descriptionPrefix = source.manifest.name,
                        executeTool = { args, context ->
                            runtime.executeTool(
                                plugin = source,
                                toolName = tool.definition.name,
                                arguments = args,
                                context = context
                            )
                        }
                    )
                }
                nextTools += wrappedTools
                // Stored per plugin id so disable can run just that plugin's teardown.
                nextCleanups[source.manifest.id] = instance.cleanup
                nextRecords[source.manifest.id] = AndroidPluginRecord(
                    id = source.manifest.id,
                    name = source.manifest.name,
                    description = source.manifest.description,
                    version = source.manifest.version,
                    status = AndroidPluginStatus.LOADED,
                    toolCount = wrappedTools.size,
                    hookCount = instance.hookCount
                )
            }.onFailure { error ->
                nextRecords[source.manifest.id] = AndroidPluginRecord(
                    id = source.manifest.id,
                    name = source.manifest.name,
                    description = source.manifest.description,
                    version = source.manifest.version,
                    status = AndroidPluginStatus.FAILED,
                    toolCount = 0,
                    hookCount = 0,
                    error = error.message
                )
            }
        }

        // All three fields change together under one lock, so a reader never mixes tools from one
        // pass with records from another.
        synchronized(lock) {
            dynamicToolsBacking = nextTools
            recordsBacking = nextRecords
            cleanupTasksBacking = nextCleanups
        }
        // Every record is written back, DISABLED and FAILED included, so the store reflects the
        // latest pass.
        nextRecords.values.forEach { store.upsertPlugin(it) }
    }

    suspend fun enable(pluginId: String): Boolean {
        // Falls back to the store when the plugin is not in memory; returns false only if neither
        // knows the id.
        val current = synchronized(lock) { recordsBacking[pluginId] }
            ?: store.listPlugins().firstOrNull { it.id == pluginId }
            ?: return false
        // The store is updated first because reload skips only plugins stored as DISABLED; the
        // reload then decides the real outcome.
        store.upsertPlugin(current.copy(status = AndroidPluginStatus.LOADED, error = null))
        reload()
        // False if loading failed or the plugin's directory was not found during the reload.
        return synchronized(lock) { recordsBacking[pluginId]?.status == AndroidPluginStatus.LOADED }
    }

    suspend fun disable(pluginId: String): Boolean {
        val current = synchronized(lock) { recordsBacking[pluginId] }
            ?: store.listPlugins().firstOrNull { it.id == pluginId }
            ?: return false
        val cleanupTask = synchronized(lock) { cleanupTasksBacking[pluginId] }
        cleanupTask?.let { cleanup ->
            runCatching { cleanup() }
        }
        synchronized(lock) {
            cleanupTasksBacking = cleanupTasksBacking - pluginId
            // Removes tools by the prefix uniqueToolName gives this id; for example id "My.Plugin"
            // becomes slug "my_plugin", so every name starting "plugin_my_plugin_" is dropped.
            dynamicToolsBacking = dynamicToolsBacking.filterNot { it.definition.name.startsWith("plugin_${slug(pluginId)}_") }
            // Unlike enable, this does not reload. The DISABLED record stored below makes later
            // reloads skip the plugin.
            recordsBacking = recordsBacking + (pluginId to current.copy(status = AndroidPluginStatus.DISABLED, toolCount = 0, hookCount = 0, error = null))
        }
        store.upsertPlugin(current.copy(status = AndroidPluginStatus.DISABLED, toolCount = 0, hookCount = 0, error = null))
        return true
    }

    /**
     * A plugin known only to the store still appears, for example one whose directory was removed.
     */
    fun listRecords(): List<AndroidPluginRecord> {
        // Stored records take precedence over the in-memory ones.
        val merged = synchronized(lock) { recordsBacking.values.associateBy { it.id } } + store.listPlugins().associateBy { it.id }
        return merged.values.sortedBy { it.name }
    }

    /**
     * Prefers the in-memory record, whereas listRecords lets the store's copy win.
     */
    fun getRecord(pluginId: String): AndroidPluginRecord? =
        synchronized(lock) { recordsBacking[pluginId] } ?: store.listPlugins().firstOrNull { it.id == pluginId }

    /**
     * Returns the current list reference; reload and disable replace it rather than edit it, so
     * callers can iterate without the lock.
     */
    fun dynamicTools(): List<AndroidAgentTool> = synchronized(lock) { dynamicToolsBacking }

    /**
     * Built on listRecords, so store-only plugins are counted too. Records this class writes for
     * disabled or failed plugins carry zero tools and hooks.
     */
    fun statistics(): PluginStatistics {
        val records = listRecords()
        return PluginStatistics(
            loaded = records.count { it.status == AndroidPluginStatus.LOADED },
            disabled = records.count { it.status == AndroidPluginStatus.DISABLED },
            failed = records.count { it.status == AndroidPluginStatus.FAILED },
            totalTools = records.sumOf { it.toolCount },
            totalHooks = records.sumOf { it.hookCount }
        )
    }

    /**
     * Scans subdirectories in name order. This fixes the load order and so decides which plugin
     * keeps the unsuffixed tool name when names collide. A directory with no manifest, an
     * unreadable manifest or a missing entry file is skipped and gets no record.
     */
    private fun discoverPlugins(): List<PluginSource> {
        if (!pluginsDir.exists()) return emptyList()
        // listFiles gives null on an I/O error, and the chain then yields an empty list.
        return pluginsDir.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?.mapNotNull { pluginDir ->
                val manifestFile = File(pluginDir, "manifest.json")
                if (!manifestFile.exists()) return@mapNotNull null
                val manifest = parseManifest(manifestFile.readText()) ?: return@mapNotNull null
                // The entry file is resolved against the plugin's own directory; the manifest
                // default is main.js.
                val entry = File(pluginDir, manifest.entryPoint)
                if (!entry.exists()) return@mapNotNull null
                PluginSource(
                    manifest = manifest,
                    directory = pluginDir,
                    source = entry.readText()
                )
            }.orEmpty()
    }

    private fun parseManifest(raw: String): PluginManifest? {
        // Invalid JSON or a root that is not an object gives null instead of an exception.
        val root = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
        // A missing or JSON-null id or name makes the elvis return null. The other fields take
        // defaults, for example version "1.0.0".
        return PluginManifest(
            id = root["id"]?.jsonPrimitive?.contentOrNull ?: return null,
            name = root["name"]?.jsonPrimitive?.contentOrNull ?: return null,
            version = root["version"]?.jsonPrimitive?.contentOrNull ?: "1.0.0",
            description = root["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            author = root["author"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            category = root["category"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            permissions = root["permissions"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty(),
            entryPoint = root["entryPoint"]?.jsonPrimitive?.contentOrNull ?: "main.js",
            iconName = root["iconName"]?.jsonPrimitive?.contentOrNull,
            minAppVersion = root["minAppVersion"]?.jsonPrimitive?.contentOrNull,
            requiredSecrets = root["requiredSecrets"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
        )
    }

    // Builds "plugin_<plugin>_<tool>", appending _2, _3, ... on collisions.
    private fun uniqueToolName(pluginId: String, toolName: String, used: Set<String>): String {
        // Example: plugin "Weather" with tool "get-forecast" gives "plugin_weather_get_forecast",
        // and a second identical pair gets "plugin_weather_get_forecast_2".
        val base = "plugin_${slug(pluginId)}_${slug(toolName)}"
        if (base !in used) return base
        var index = 2
        while ("${base}_$index" in used) index++
        return "${base}_$index"
    }

    /**
     * Lowercases, turns each run of other characters into one underscore, and trims underscores at
     * the ends. A value with no letters or digits, such as "--", becomes "plugin".
     */
    private fun slug(value: String): String =
        value.lowercase()
            .replace(Regex("[^a-z0-9_]+"), "_")
            .trim('_')
            .ifBlank { "plugin" }
}
