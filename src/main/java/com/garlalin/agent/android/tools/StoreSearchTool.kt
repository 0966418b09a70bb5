/*
 * Lets the agent search a remote marketplace, then install, list or uninstall skills, scripted
 * tools and MCP servers on the device. execute dispatches on the "action" argument. Search and
 * marketplace installs first read an auth token and base URL from a settings snapshot, then call
 * the injected marketplace services. Their results go into the extensions store, the scripted tool
 * store, the MCP manager or the tool catalog. The catalog is shared state: installed scripted
 * tools are registered and activated in it. When no scripted tool store is supplied, tool installs
 * and uninstalls only activate or deactivate existing catalog entries, with no token check or
 * network call. Every path returns a text ToolResult for the model to read.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.SecretFieldSchema
import com.garlalin.agent.android.state.SecretFieldType
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.mcp.AndroidMcpManager
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.state.ScriptedToolStore

/**
 * Returns null when "key" is absent or JSON null. The label falls back from "label" to "name" to
 * the key itself. is_required defaults to true when absent or not a boolean. For example,
 * {"key":"api"} gives label "api", required true and no placeholder. Because jsonPrimitive throws
 * on objects and arrays, a non-primitive value in any of these fields throws instead of returning
 * null.
 */
internal fun parseSecretFieldSchema(payload: JsonObject): SecretFieldSchema? {
    val key = payload["key"]?.jsonPrimitive?.contentOrNull ?: return null
    val label = payload["label"]?.jsonPrimitive?.contentOrNull
        ?: payload["name"]?.jsonPrimitive?.contentOrNull
        ?: key
    val type = SecretFieldType.fromWireName(payload["field_type"]?.jsonPrimitive?.contentOrNull)
    val required = payload["is_required"]?.jsonPrimitive?.booleanOrNull ?: true
    val placeholder = payload["placeholder"]?.jsonPrimitive?.contentOrNull

    return SecretFieldSchema(
        key = key,
        label = label,
        fieldType = type,
        isRequired = required,
        placeholder = placeholder,
    )
}


/**
 * The stores and the MCP manager are optional. listInstalled treats a missing one as empty. Skill
 * and MCP installs and uninstalls return an error when theirs is missing. Tool actions fall back
 * to the catalog.
 */
class StoreSearchTool(
    private val settingsStore: AppSettingsStore,
    private val catalog: ToolCatalog,
    private val marketplaceSearchService: MarketplaceSearchService = OkHttpMarketplaceSearchService(),
    private val marketplaceInstallService: MarketplaceInstallService = OkHttpMarketplaceInstallService(),
    private val extensionsStore: ExtensionsStore? = null,
    private val scriptedToolStore: ScriptedToolStore? = null,
    private val mcpManager: AndroidMcpManager? = null
) : AndroidAgentTool {

    /**
     * Only action is required. Which other arguments matter depends on the action: search uses
     * query and type, while install and uninstall use item_type plus item_id, falling back to
     * query when item_id is absent.
     */
    override val definition = ToolDefinition(
        name = "store_search",
        description = "Search the Quillon marketplace for skills, tools, and MCP servers, then install or uninstall them in the Android runtime.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("search", "install", "list_installed", "uninstall")),
                "query" to ToolProperty("string", "Search query"),
                "type" to ToolProperty("string", "Filter by type", listOf("all", "skill", "tool", "mcp")),
                "item_id" to ToolProperty("string", "Item ID or tool name"),
                "item_type" to ToolProperty("string", "Type to install or uninstall", listOf("skill", "tool", "mcp"))
            ),
            required = listOf("action")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes an empty string, so it reaches the unknown-action error like
        // any unrecognised value.
        return when (arguments.string("action") ?: "") {
            "search" -> search(arguments)
            "list_installed" -> listInstalled()
            "install" -> install(arguments)
            "uninstall" -> uninstall(arguments)
            else -> toolError("Unknown action. Use: search, install, list_installed, uninstall")
        }
    }

    private suspend fun search(arguments: JsonObject): ToolResult {
        // A missing query or one that is only whitespace is rejected after trimming, before any
        // settings read or network call.
        val query = arguments.string("query")?.trim().orEmpty()
        if (query.isEmpty()) return toolError("Missing query for search")
        val settings = settingsStore.snapshot()
        // A blank token counts as missing, so no search request is sent without credentials.
        val token = settings.authToken?.takeIf { it.isNotBlank() }
            ?: return toolError("Not authenticated. Save auth token in Android settings first.")
        val baseUrl = resolvedBaseUrl(settings)
        // The type filter is passed to the service unchecked; when it is absent, "all" is used.
        val typeFilter = arguments.string("type") ?: "all"
        // Result.fold maps a service failure to a tool error carrying the exception message, or a
        // generic text when the message is null.
        return marketplaceSearchService.search(baseUrl, token, query, typeFilter).fold(
            onSuccess = { items ->
                if (items.isEmpty()) return@fold toolSuccess("No results found for '$query'. Try a broader search term.")
                val installed = currentInstalledNames()
                toolSuccess(buildString {
                    // Installed names are collected once per search, and only when there are
                    // results. The final trimEnd removes the blank line left after the last item.
                    append("Found ${items.size} results for '$query':\n\n")
                    // Results are numbered from 1 in the order the service returned them.
                    items.forEachIndexed { idx, item ->
                        val typeIcon = when (item.itemType) {
                            "skill" -> "📘"
                            "tool" -> "🔧"
                            else -> "🔌"
                        }
                        val featured = if (item.featured) " ⭐" else ""
                        // Only the exact mode string "proactive" gets the marker.
                        val proactive = if (item.mode == "proactive") " ⚡proactive" else ""
                        // Matching is by name, not by ID, so an item shares the LOCAL label with
                        // any installed thing of the same name, whatever its type.
                        val localLabel = if (item.name in installed) " ✅ LOCAL" else ""
                        append("${idx + 1}. $typeIcon **${item.name}**${featured}${proactive}$localLabel\n")
                        // "%.1f" uses the default locale, so a rating of 4.0 may print as "4.0" or
                        // "4,0".
                        append("   Type: ${item.itemType} | Rating: ${"%.1f".format(item.rating)} | Downloads: ${item.downloads}\n")
                        // Descriptions are cut to 120 characters, with no ellipsis added.
                        append("   ${item.description.take(120)}\n")
                        // The ID is shown so it can be passed back as item_id to install.
                        append("   ID: `${item.id}`\n\n")
                    }
                }.trimEnd())
            },
            onFailure = { toolError(it.message ?: "Search failed") }
        )
    }

    /**
     * Each store is read fresh on every call. Sections appear in a fixed order (skills, scripted
     * tools, MCP servers, local optional tools), and each appears only when it is non-empty.
     */
    private fun listInstalled(): ToolResult {
        val skills = extensionsStore?.listSkills().orEmpty()
        val customTools = scriptedToolStore?.listTools().orEmpty()
        val mcpServers = extensionsStore?.listMcpServers().orEmpty()
        // Built-in optional tools are only listed when no scripted tools are installed.
        val localTools = if (customTools.isEmpty()) {
            catalog.getEntries().filterNot { it.isCore }
        } else {
            emptyList()
        }
        // A runtime with no stores and only core catalog entries always lands here.
        if (skills.isEmpty() && customTools.isEmpty() && mcpServers.isEmpty() && localTools.isEmpty()) {
            return toolSuccess("Nothing installed yet. Use store_search(action: \"search\", query: \"...\") to find items.")
        }
        // trimEnd drops the blank line that the last section leaves behind.
        return buildString {
            append("Currently installed items:\n\n")
            if (skills.isNotEmpty()) {
                append("📘 Skills (${skills.size}):\n")
                skills.forEach { skill ->
                    val toggle = if (skill.isEnabled) "ON" else "OFF"
                    // Descriptions here, and in the tool lines, are cut to 60 characters.
                    append("  - ${skill.name} [$toggle] — ${skill.description.take(60)}\n")
                }
                append("\n")
            }
            if (customTools.isNotEmpty()) {
                append("🔧 Tools (${customTools.size}):\n")
                customTools.forEach { tool ->
                    val toggle = if (tool.isEnabled) "ON" else "OFF"
                    append("  - ${tool.name} [$toggle] — ${tool.description.take(60)}\n")
                }
                append("\n")
            }
            if (mcpServers.isNotEmpty()) {
                // MCP lines show the number of discovered tool names and the server URL instead of
                // a description.
                append("🔌 MCP Servers (${mcpServers.size}):\n")
                mcpServers.forEach { server ->
                    append("  - ${server.name} (${server.toolNames.size} tools) — ${server.url}\n")
                }
                append("\n")
            }
            if (localTools.isNotEmpty()) {
                append("🔧 Local optional tools (${localTools.size}):\n")
                // Active state is read from the catalog for each tool at listing time.
                localTools.forEach { tool ->
                    val active = if (catalog.isActive(tool.name)) "ACTIVE" else "INACTIVE"
                    append("  - ${tool.name} [$active] — ${tool.description.take(60)}\n")
                }
            }
        }.trimEnd().let(::toolSuccess)
    }

    /**
     * item_type is checked before item_id, so a call missing both reports the item_type error.
     */
    private suspend fun install(arguments: JsonObject): ToolResult {
        val itemType = arguments.string("item_type")
            ?: return toolError("Missing item_type for install")
        val itemId = arguments.string("item_id")
            ?: arguments.string("query")
            ?: return toolError("Missing item_id for install")

        // Without a scripted tool store, installing a tool only activates an existing catalog
        // entry. This happens before the token check, so it works while signed out.
        if (itemType == "tool" && scriptedToolStore == null) {
            return if (catalog.activate(itemId)) {
                toolSuccess("Activated Android tool: $itemId")
            } else {
                toolError("Unknown local tool: $itemId")
            }
        }

        val settings = settingsStore.snapshot()
        // Only marketplace installs reach this check, so they alone require a non-blank token.
        val token = settings.authToken?.takeIf { it.isNotBlank() }
            ?: return toolError("Not authenticated. Sign in first to install marketplace items.")
        val baseUrl = resolvedBaseUrl(settings)
        // An unrecognised item_type is reported only after the token check, so a signed-out call
        // with a bad type gets the authentication error instead.
        return when (itemType) {
            "skill" -> installSkill(baseUrl, token, itemId)
            "tool" -> installTool(baseUrl, token, itemId)
            "mcp" -> installMcp(baseUrl, token, itemId)
            else -> toolError("Unknown item type: $itemType")
        }
    }

    /**
     * Uninstall is local only: no token, no settings read and no network call. It changes only the
     * stores, the catalog or the MCP manager.
     */
    private fun uninstall(arguments: JsonObject): ToolResult {
        val itemType = arguments.string("item_type")
            ?: return toolError("Missing item_type for uninstall")
        val itemId = arguments.string("item_id")
            ?: arguments.string("query")
            ?: return toolError("Missing item_id for uninstall")
        return when (itemType) {
            "skill" -> uninstallSkill(itemId)
            "tool" -> uninstallTool(itemId)
            "mcp" -> uninstallMcp(itemId)
            else -> toolError("Unknown item type: $itemType")
        }
    }

    /**
     * The store is checked before the network call, so a missing extensions store never triggers a
     * download.
     */
    private suspend fun installSkill(baseUrl: String, token: String, itemId: String): ToolResult {
        val store = extensionsStore ?: return toolError("Skill install parity is not wired in this Android runtime.")
        // The word is singular only for exactly one trigger, so zero gives "0 triggers".
        return marketplaceInstallService.installSkill(baseUrl, token, itemId).fold(
            onSuccess = { skill ->
                store.upsertSkill(skill)
                toolSuccess("Skill '${skill.name}' installed successfully with ${skill.triggers.size} trigger${if (skill.triggers.size == 1) "" else "s"}. It will activate when relevant topics come up in conversation.")
            },
            onFailure = { toolError(it.message ?: "Failed to install skill") }
        )
    }

    /**
     * Creates the scripted tool when no tool with the returned name exists; otherwise it updates
     * the stored one. Either way it then registers a non-core CUSTOM catalog entry whose keywords
     * are the parameter names, and activates it. A proactive tool with a null interval is reported
     * as polling every 60s.
     */
    private suspend fun installTool(baseUrl: String, token: String, itemId: String): ToolResult {
        // This fallback mirrors the one in install and likewise needs no network call.
        val store = scriptedToolStore ?: return if (catalog.activate(itemId)) {
            toolSuccess("Activated Android tool: $itemId")
        } else {
            toolError("Unknown local tool: $itemId")
        }
        return marketplaceInstallService.installTool(baseUrl, token, itemId).fold(
            onSuccess = { definition ->
                val installed = if (store.getTool(definition.name) == null) {
                    // The name checked and created is the one from the marketplace definition,
                    // which can differ from the requested itemId.
                    store.createTool(definition)
                } else {
                    // An update overwrites description, parameters, script, secrets, mode and
                    // interval, and forces isEnabled to true, so reinstalling a disabled tool
                    // re-enables it.
                    store.updateTool(
                        definition.name,
                        "Updated from marketplace install",
                        listOf("description", "parameters", "script", "mode", "requiredSecrets")
                    ) {
                        it.copy(
                            description = definition.description,
                            parameterNames = definition.parameterNames,
                            parameterDescriptions = definition.parameterDescriptions,
                            requiredParameters = definition.requiredParameters,
                            script = definition.script,
                            requiredSecrets = definition.requiredSecrets,
                            isEnabled = true,
                            mode = definition.mode,
                            proactiveIntervalSeconds = definition.proactiveIntervalSeconds
                        )
                    }!!
                }
                catalog.register(
                    ToolCatalogEntry(
                        name = installed.name,
                        description = installed.description,
                        category = ToolCategory.CUSTOM,
                        keywords = installed.parameterNames.toSet(),
                        isCore = false
                    )
                )
                catalog.activate(installed.name)
                val proactiveNote = if (installed.isProactive) {
                    " [PROACTIVE: polls every ${installed.proactiveIntervalSeconds ?: 60}s]"
                } else {
                    ""
                }
                val secretsNote = if (installed.requiredSecrets.isNotEmpty()) {
                    " Configure secrets in Android Settings before first use: ${installed.requiredSecrets.joinToString(", ")}."
                } else {
                    ""
                }
                toolSuccess("Tool '${installed.name}' installed and activated!$proactiveNote Parameters: ${installed.parameterNames.joinToString(", ").ifBlank { "none" }}.$secretsNote")
            },
            onFailure = { toolError(it.message ?: "Failed to install tool") }
        )
    }

    /**
     * Connects only when the item has a non-blank default URL and no required credentials. In the
     * other two cases it returns a success message describing manual setup, and nothing is
     * connected or stored.
     */
    private suspend fun installMcp(baseUrl: String, token: String, itemId: String): ToolResult {
        val manager = mcpManager ?: return toolError("MCP install parity is not wired in this Android runtime.")
        return marketplaceInstallService.installMcp(baseUrl, token, itemId).fold(
            onSuccess = { installed ->
                if (installed.defaultUrl.isBlank()) {
                    toolSuccess("MCP server '${installed.name}' requires a custom URL. Install it from the Android Store/Settings UI once credential setup lands.")
                } else if (installed.requiredCredentials.isNotEmpty()) {
                    toolSuccess("MCP server '${installed.name}' is available at ${installed.defaultUrl} but requires credentials: ${installed.requiredCredentials.joinToString(", ") { it.label }}. Use the Android Settings UI to finish setup.")
                } else {
                    // runCatching turns any exception from connectServer into a tool error naming
                    // the server. On success, the size of the returned collection is reported as
                    // the tool count.
                    runCatching { manager.connectServer(installed.name, installed.defaultUrl, true) }.fold(
                        onSuccess = { discoveredTools ->
                            toolSuccess("MCP server '${installed.name}' connected successfully at ${installed.defaultUrl}. ${discoveredTools.size} tool${if (discoveredTools.size == 1) "" else "s"} now available.")
                        },
                        onFailure = { error ->
                            toolError("Failed to connect MCP server '${installed.name}': ${error.message ?: error}")
                        }
                    )
                }
            },
            onFailure = { toolError(it.message ?: "Failed to install MCP server") }
        )
    }

    /**
     * A false result from removeSkill is reported as "not installed".
     */
    private fun uninstallSkill(itemName: String): ToolResult {
        val store = extensionsStore ?: return toolError("Skill install parity is not wired in this Android runtime.")
        return if (store.removeSkill(itemName)) {
            toolSuccess("Skill '$itemName' uninstalled.")
        } else {
            toolError("Skill '$itemName' is not installed.")
        }
    }

    private fun uninstallTool(itemName: String): ToolResult {
        // Without a scripted store, an unknown name is reported before any deactivation attempt. A
        // known entry that deactivate refuses is reported as a core tool.
        val store = scriptedToolStore ?: return if (catalog.getEntries().none { it.name == itemName }) {
            toolError("Unknown local tool: $itemName")
        } else if (catalog.deactivate(itemName)) {
            toolSuccess("Deactivated Android tool: $itemName")
        } else {
            toolError("Cannot deactivate core tool: $itemName")
        }
        // The catalog entry is unregistered only after the stored tool is deleted, so a failed
        // delete leaves the catalog unchanged.
        return if (store.deleteTool(itemName)) {
            catalog.unregister(itemName)
            toolSuccess("Tool '$itemName' uninstalled.")
        } else {
            toolError("Tool '$itemName' is not installed.")
        }
    }

    private fun uninstallMcp(itemName: String): ToolResult {
        val manager = mcpManager ?: return toolError("MCP install parity is not wired in this Android runtime.")
        // A false result from disconnectServer is reported as the server not being installed.
        return if (manager.disconnectServer(itemName)) {
            toolSuccess("MCP server '$itemName' disconnected and removed.")
        } else {
            toolError("MCP server '$itemName' is not installed.")
        }
    }

    /**
     * A null or blank custom URL selects a default host built from the selected region. Otherwise
     * the custom URL is trimmed and a single trailing slash removed, so " host/api/ " becomes
     * "host/api".
     */
    private fun resolvedBaseUrl(settings: AppSettingsSnapshot): String {
        return if (settings.customServerUrl.isNullOrBlank()) {
            "https://${settings.selectedRegion}.agent-store.example"
        } else {
            settings.customServerUrl.orEmpty().trim().removeSuffix("/")
        }
    }

    // Falls back to all catalog tool names when nothing has been installed.
    private fun currentInstalledNames(): Set<String> =
        buildSet {
            // All three sources merge into one set, so a name found in several collapses into one
            // entry.
            extensionsStore?.listSkills()?.forEach { add(it.name) }
            scriptedToolStore?.listTools()?.forEach { add(it.name) }
            extensionsStore?.listMcpServers()?.forEach { add(it.name) }
            if (isEmpty()) {
                addAll(catalog.getEntries().map { it.name })
            }
        }
}
