/*
 * Exposes a single agent tool that routes a JSON call by its "type" and "action" arguments to
 * skill, MCP server or plugin operations, and returns plain text for the agent. Skills are stored
 * in the ExtensionsStore. Attaching a skill to the current chat rewrites that conversation's
 * enabledSkillNames through the repository that the provider returns. MCP and plugin actions use
 * the live managers when they are supplied, and otherwise read and write only the records kept in
 * the store. Bad or missing input produces a toolError result rather than an exception.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.mcp.AndroidMcpManager
import com.garlalin.agent.android.mcp.McpServerSnapshot
import com.garlalin.agent.android.mcp.McpServerStatus
import com.garlalin.agent.android.plugin.AndroidPluginManager
import com.garlalin.agent.android.state.AndroidMcpServerConfig
import com.garlalin.agent.android.state.AndroidPluginStatus
import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.ExtensionsStore
import kotlinx.serialization.json.JsonObject

/**
 * Both managers are optional. When one is null, the matching actions work purely on the store
 * inventory, so nothing gets connected or loaded. The repository is fetched through a provider on
 * every use instead of being held.
 */
class ExtensionsTool(
    private val store: ExtensionsStore,
    private val repositoryProvider: () -> ConversationRepository,
    private val mcpManager: AndroidMcpManager? = null,
    private val pluginManager: AndroidPluginManager? = null,
) : AndroidAgentTool {
    /**
     * A single flat schema serves all three types, so "action" lists every verb. Whether an action
     * is valid for a given type is checked only in the per-type dispatchers. Skills and MCP
     * servers are addressed by "name", while plugins use "plugin_id".
     */
    override val definition = ToolDefinition(
        name = "extensions",
        description = "Manage Android agent extensions: skills, MCP server inventory, plugins, and per-chat skill activation.",
        parameters = ToolParameters(
            properties = mapOf(
                "type" to ToolProperty("string", "Extension type", listOf("skill", "mcp", "plugin")),
                "action" to ToolProperty("string", "Action to perform", listOf("create", "list", "update", "delete", "toggle", "attach", "detach", "list_active", "connect", "disconnect", "list_tools", "enable", "disable", "reload", "info", "stats")),
                "name" to ToolProperty("string", "Skill name or MCP server name"),
                "description" to ToolProperty("string", "Description for create/update/info"),
                "instructions" to ToolProperty("string", "Skill instructions injected into the system prompt"),
                "triggers" to ToolProperty("string", "Comma-separated trigger words for skills"),
                "enabled" to ToolProperty("boolean", "Enable/disable state for toggle"),
                "server_url" to ToolProperty("string", "MCP server URL"),
                "plugin_id" to ToolProperty("string", "Plugin identifier"),
            ),
            required = listOf("type", "action"),
        ),
    )

    /**
     * Only "type" and "action" are checked here. Every other argument is read and validated by the
     * handler that needs it.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val type = arguments.string("type") ?: return toolError("Missing type.")
        val action = arguments.string("action") ?: return toolError("Missing action.")
        return when (type) {
            "skill" -> executeSkill(action, arguments, context)
            "mcp" -> executeMcp(action, arguments)
            "plugin" -> executePlugin(action, arguments)
            else -> toolError("Unknown type: $type. Use: skill, mcp, plugin.")
        }
    }

    /**
     * The context is passed only to the actions that work on the current conversation: attach,
     * detach and list_active.
     */
    private suspend fun executeSkill(action: String, arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        return when (action) {
            "create" -> createSkill(arguments)
            "list" -> listSkills()
            "update" -> updateSkill(arguments)
            "delete" -> deleteSkill(arguments)
            "toggle" -> toggleSkill(arguments)
            "attach" -> attachSkill(arguments, context)
            "detach" -> detachSkill(arguments, context)
            "list_active" -> listActiveSkills(context)
            else -> toolError("Unknown skill action: $action. Use: create, list, update, delete, toggle, attach, detach, list_active.")
        }
    }

    /**
     * All three text fields are trimmed first, so a value made only of whitespace counts as
     * missing. A new skill always starts enabled. The name is checked against the store before
     * writing, because upsertSkill would otherwise silently overwrite an existing skill.
     */
    private fun createSkill(arguments: JsonObject): ToolResult {
        val name = arguments.string("name")?.trim().orEmpty()
        val description = arguments.string("description")?.trim().orEmpty()
        val instructions = arguments.string("instructions")?.trim().orEmpty()
        if (name.isEmpty() || description.isEmpty() || instructions.isEmpty()) {
            return toolError("Missing required fields: name, description, instructions.")
        }
        if (store.getSkill(name) != null) {
            return toolError("Skill '$name' already exists. Use update to modify it.")
        }
        val skill = AndroidSkillDefinition(
            name = name,
            description = description,
            instructions = instructions,
            triggers = arguments.stringList("triggers"),
            isEnabled = true,
        )
        store.upsertSkill(skill)
        return toolSuccess("Skill '$name' created with ${skill.triggers.size} trigger(s).")
    }

    /**
     * Prints one header plus two lines per skill. For example, an enabled skill "git" with
     * triggers [commit, push] becomes "[ON] git: …" followed by "  Triggers: commit, push". An
     * empty trigger list prints "(none)". trimEnd drops the newline left by the final appendLine.
     */
    private fun listSkills(): ToolResult {
        val skills = store.listSkills()
        if (skills.isEmpty()) {
            return toolSuccess("No skills configured. Use create to add one.")
        }
        val content = buildString {
            appendLine("Skills (${skills.size}):")
            appendLine()
            skills.forEach { skill ->
                val status = if (skill.isEnabled) "ON" else "OFF"
                appendLine("[$status] ${skill.name}: ${skill.description}")
                appendLine("  Triggers: ${skill.triggers.joinToString(", ").ifBlank { "(none)" }}")
            }
        }.trimEnd()
        return toolSuccess(content)
    }

    /**
     * This is a partial update. A description or instructions argument that is absent or blank
     * after trimming keeps the stored value, so neither field can be cleared here. Triggers are
     * replaced only when the key is present in the arguments and stringList yields a value.
     */
    private fun updateSkill(arguments: JsonObject): ToolResult {
        val name = arguments.string("name")?.trim().orEmpty()
        if (name.isEmpty()) {
            return toolError("Missing skill name.")
        }
        val existing = store.getSkill(name) ?: return toolError("Skill '$name' not found.")
        val updated = existing.copy(
            description = arguments.string("description")?.trim().orEmpty().ifEmpty { existing.description },
            instructions = arguments.string("instructions")?.trim().orEmpty().ifEmpty { existing.instructions },
            triggers = if (arguments["triggers"] == null) existing.triggers else arguments.stringList("triggers") ?: existing.triggers,
        )
        store.upsertSkill(updated)
        return toolSuccess("Skill '$name' updated.")
    }

    /**
     * The removal result is the only existence check. A false return from removeSkill is reported
     * as not found.
     */
    private fun deleteSkill(arguments: JsonObject): ToolResult {
        val name = arguments.string("name")?.trim().orEmpty()
        if (name.isEmpty()) {
            return toolError("Missing skill name.")
        }
        val removed = store.removeSkill(name)
        if (!removed) {
            return toolError("Skill '$name' not found.")
        }
        return toolSuccess("Skill '$name' deleted.")
    }

    /**
     * If "enabled" is omitted, it defaults to true. Calling toggle without it therefore enables
     * the skill rather than flipping its current state. The message is built from the record that
     * the store returns, and a null return means the skill is unknown.
     */
    private fun toggleSkill(arguments: JsonObject): ToolResult {
        val name = arguments.string("name")?.trim().orEmpty()
        if (name.isEmpty()) {
            return toolError("Missing skill name.")
        }
        val enabled = arguments.bool("enabled") ?: true
        val toggled = store.toggleSkill(name, enabled) ?: return toolError("Skill '$name' not found.")
        return toolSuccess("Skill '${toggled.name}' ${if (toggled.isEnabled) "enabled" else "disabled"}.")
    }

    /**
     * The conversation is resolved before the name is validated, so a call without an active chat
     * fails with the conversation error even when the name is also missing. The skill must exist
     * in the store. Its stored name is what gets added.
     */
    private suspend fun attachSkill(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val conversation = requireConversation(context) ?: return toolError("Skill attach requires an active conversation.")
        val name = arguments.string("name")?.trim().orEmpty()
        if (name.isEmpty()) {
            return toolError("Missing skill name.")
        }
        val skill = store.getSkill(name) ?: return toolError("Skill '$name' not found.")
        // distinct and sorted keep the list free of duplicates and in a stable order. For example,
        // ["b"] plus "a" becomes ["a", "b"], and attaching "a" again leaves it unchanged and still
        // reports success.
        val updated = conversation.copy(enabledSkillNames = (conversation.enabledSkillNames.orEmpty() + skill.name).distinct().sorted())
        repositoryProvider().upsertConversation(updated)
        return toolSuccess("Skill '${skill.name}' attached to conversation '${updated.displayTitle}'.")
    }

    /**
     * Detach does not consult the skill store. It removes only an exact, case-sensitive match from
     * the conversation's list, so a skill that was later deleted from the store can still be
     * detached.
     */
    private suspend fun detachSkill(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val conversation = requireConversation(context) ?: return toolError("Skill detach requires an active conversation.")
        val name = arguments.string("name")?.trim().orEmpty()
        if (name.isEmpty()) {
            return toolError("Missing skill name.")
        }
        val updatedNames = conversation.enabledSkillNames.orEmpty().filterNot { it == name }
        // A list whose size did not change means nothing matched. That case is reported as an
        // error and the conversation is not written back.
        if (updatedNames.size == conversation.enabledSkillNames.orEmpty().size) {
            return toolError("Skill '$name' is not attached to this conversation.")
        }
        repositoryProvider().upsertConversation(conversation.copy(enabledSkillNames = updatedNames))
        return toolSuccess("Skill '$name' detached from the active conversation.")
    }

    /**
     * Shows only the names stored on the conversation. It does not check whether those skills
     * still exist or are enabled in the store.
     */
    private fun listActiveSkills(context: ToolExecutionContext): ToolResult {
        val conversation = requireConversation(context) ?: return toolError("No active conversation context.")
        val names = conversation.enabledSkillNames.orEmpty()
        if (names.isEmpty()) {
            return toolSuccess("No conversation-specific skills attached.")
        }
        return toolSuccess("Conversation-attached skills: ${names.joinToString(", ")}")
    }

    /**
     * The return statements inside the branches exit the whole function early. The branches that
     * reach their last expression yield that value as the when result.
     */
    private suspend fun executeMcp(action: String, arguments: JsonObject): ToolResult {
        return when (action) {
            "connect" -> {
                val name = arguments.string("name")?.trim().orEmpty()
                // The URL is optional when a live manager is present, since it is passed on even
                // if null. The store-only path requires it.
                val url = arguments.string("server_url")?.trim()
                if (name.isEmpty()) {
                    return toolError("Missing name for MCP connect.")
                }
                val manager = mcpManager ?: return connectMcpInventoryOnly(name, url)
                // Any Throwable from the manager becomes an error result. When the exception has
                // no message, its toString is used instead.
                try {
                    val tools = manager.connectServer(name, url)
                    toolSuccess("Connected MCP server '$name' with ${tools.size} tool(s).")
                } catch (error: Throwable) {
                    toolError("Failed to connect MCP server '$name': ${error.message ?: error}")
                }
            }
            "disconnect" -> {
                val name = arguments.string("name")?.trim().orEmpty()
                if (name.isEmpty()) {
                    return toolError("Missing name for MCP disconnect.")
                }
                // When no manager is present, the store's removal result decides whether the
                // server existed. With a manager present, its result decides and the store is not
                // called here.
                val removed = mcpManager?.disconnectServer(name) ?: store.removeMcpServer(name)
                if (!removed) {
                    return toolError("MCP server '$name' not found.")
                }
                toolSuccess("Disconnected MCP server '$name'.")
            }
            "list" -> {
                // A present manager's list is used as is, even when empty. Only a missing manager
                // falls back to stored configs. Those configs are shown as DISCONNECTED snapshots
                // whose tool count is the number of stored tool names.
                val servers = mcpManager?.listServers() ?: store.listMcpServers().map { config ->
                    McpServerSnapshot(
                        name = config.name,
                        url = config.url,
                        toolCount = config.toolNames.size,
                        status = McpServerStatus.DISCONNECTED,
                    )
                }
                if (servers.isEmpty()) {
                    return toolSuccess("No MCP servers configured on Android.")
                }
                val content = buildString {
                    appendLine("Configured MCP servers:")
                    servers.forEach { server ->
                        appendLine("- ${server.name}: ${server.url} [${server.status.wireName}] (${server.toolCount} tool(s))")
                        // Only snapshots with a non-blank lastError get the extra indented error
                        // line.
                        server.lastError?.takeIf { it.isNotBlank() }?.let { appendLine("  Error: $it") }
                    }
                }.trimEnd()
                toolSuccess(content)
            }
            "list_tools" -> {
                // Unlike "list", this falls back to stored configs whenever the manager lists
                // nothing. It is not limited to the case where the manager is missing.
                val servers = mcpManager?.listServers().orEmpty().ifEmpty {
                    store.listMcpServers().map { config ->
                        McpServerSnapshot(
                            name = config.name,
                            url = config.url,
                            toolCount = config.toolNames.size,
                            status = McpServerStatus.DISCONNECTED,
                        )
                    }
                }
                if (servers.isEmpty()) {
                    return toolSuccess("No MCP servers configured on Android.")
                }
                // Live tools from the manager are preferred and are shown with their definition
                // descriptions. If there are none, every stored tool name is listed under its
                // server. For example, server "fs" with toolNames [read, write] gives "- fs: read"
                // and "- fs: write".
                val activeLines = mcpManager?.dynamicTools().orEmpty().map { tool ->
                    "${tool.definition.name}: ${tool.definition.description}"
                }
                val lines = activeLines.ifEmpty {
                    store.listMcpServers().flatMap { server ->
                        server.toolNames.map { toolName -> "${server.name}: $toolName" }
                    }
                }
                if (lines.isEmpty()) {
                    return toolSuccess("No MCP tools available. Connect to an MCP server first.")
                }
                toolSuccess("Available MCP tools:\n${lines.joinToString(separator = "\n") { "- $it" }}")
            }
            else -> toolError("Unknown MCP action: $action. Use: connect, disconnect, list, list_tools.")
        }
    }

    /**
     * Runs only when there is no MCP manager. It records the server in the store without
     * contacting it, which is why the message says "Stored" rather than "Connected".
     */
    private fun connectMcpInventoryOnly(name: String, serverUrl: String?): ToolResult {
        val url = serverUrl?.trim().orEmpty()
        if (url.isEmpty()) {
            return toolError("Missing server_url for MCP connect.")
        }
        store.upsertMcpServer(AndroidMcpServerConfig(name = name, url = url))
        return toolSuccess("Stored MCP server '$name' at $url.")
    }

    private suspend fun executePlugin(action: String, arguments: JsonObject): ToolResult {
        return when (action) {
            "list" -> {
                // Each plugin becomes a three-line block, and blocks are separated by a blank
                // line. The status wire name is shown in upper case.
                val plugins = pluginManager?.listRecords() ?: store.listPlugins()
                if (plugins.isEmpty()) {
                    return toolSuccess("No plugins registered on Android.")
                }
                toolSuccess(
                    plugins.joinToString(separator = "\n\n") { plugin ->
                        "[${plugin.status.wireName.uppercase()}] ${plugin.name} v${plugin.version} (${plugin.id})\n${plugin.description}\nTools: ${plugin.toolCount}, Hooks: ${plugin.hookCount}"
                    },
                )
            }
            "enable", "disable" -> {
                val pluginId = arguments.string("plugin_id")?.trim().orEmpty()
                if (pluginId.isEmpty()) {
                    return toolError("Missing plugin_id.")
                }
                // The record is looked up in the manager first and then in the store's list.
                // Because of this, a plugin known only to the store can still pass this check even
                // when a manager exists.
                val plugin = pluginManager?.getRecord(pluginId)
                    ?: store.listPlugins().firstOrNull { it.id == pluginId }
                    ?: return toolError("Plugin '$pluginId' not found.")
                val manager = pluginManager
                if (manager != null) {
                    // A false return from the manager aborts the action before any record is
                    // re-read.
                    val changed = if (action == "enable") manager.enable(pluginId) else manager.disable(pluginId)
                    if (!changed) {
                        return toolError("Plugin '$pluginId' could not be ${if (action == "enable") "enabled" else "disabled"}.")
                    }
                    // The record is re-read after the change so that the message reflects the
                    // resulting status: LOADED reads as enabled and any other status as disabled.
                    // If the record disappeared, the record found before the change is used.
                    val updated = manager.getRecord(pluginId) ?: plugin
                    return toolSuccess("Plugin '${updated.name}' ${if (updated.status == AndroidPluginStatus.LOADED) "enabled" else "disabled"}.")
                }
                // Without a manager, enabling only sets the stored status to LOADED and disabling
                // sets it to DISABLED. No plugin code is loaded or unloaded.
                val updated = plugin.copy(
                    status = if (action == "enable") AndroidPluginStatus.LOADED else AndroidPluginStatus.DISABLED,
                )
                store.upsertPlugin(updated)
                toolSuccess("Plugin '${updated.name}' ${if (updated.status == AndroidPluginStatus.LOADED) "enabled" else "disabled"}.")
            }
            "reload" -> {
                // Without a manager there is nothing to reload, and the branch only counts the
                // stored records. For example, 2 LOADED out of 5 records reports "(2/5 active)".
                pluginManager?.reload()
                val plugins = pluginManager?.listRecords() ?: store.listPlugins()
                val loaded = plugins.count { it.status == AndroidPluginStatus.LOADED }
                toolSuccess("Reloaded Android plugin registry ($loaded/${plugins.size} active).")
            }
            "info" -> {
                val pluginId = arguments.string("plugin_id")?.trim().orEmpty()
                if (pluginId.isEmpty()) {
                    return toolError("Missing plugin_id.")
                }
                // Uses the same lookup order as enable and disable: manager record first, then the
                // store list.
                val plugin = pluginManager?.getRecord(pluginId)
                    ?: store.listPlugins().firstOrNull { it.id == pluginId }
                    ?: return toolError("Plugin '$pluginId' not found.")
                toolSuccess(
                    buildString {
                        appendLine("${plugin.name} (${plugin.id})")
                        appendLine("Version: ${plugin.version}")
                        appendLine("Status: ${plugin.status.wireName}")
                        appendLine("Tools: ${plugin.toolCount}")
                        appendLine("Hooks: ${plugin.hookCount}")
                        // appendLine returns the builder, which is never null. So the description
                        // is printed only when the error is null or blank, and a non-blank error
                        // replaces it. trim removes the final newline.
                        plugin.error?.takeIf { it.isNotBlank() }?.let { appendLine("Error: $it") }
                            ?: appendLine(plugin.description)
                    }.trim(),
                )
            }
            "stats" -> {
                // Each count matches one status exactly. The tool and hook totals add up every
                // record, whatever its status, so disabled and failed plugins are included.
                val plugins = pluginManager?.listRecords() ?: store.listPlugins()
                val loaded = plugins.count { it.status == AndroidPluginStatus.LOADED }
                val disabled = plugins.count { it.status == AndroidPluginStatus.DISABLED }
                val failed = plugins.count { it.status == AndroidPluginStatus.FAILED }
                val totalTools = plugins.sumOf { it.toolCount }
                val totalHooks = plugins.sumOf { it.hookCount }
                toolSuccess("Plugin stats:\nLoaded: $loaded\nDisabled: $disabled\nFailed: $failed\nTotal tools: $totalTools\nTotal hooks: $totalHooks")
            }
            else -> toolError("Unknown plugin action: $action. Use: list, enable, disable, reload, info, stats.")
        }
    }

    /**
     * Returns null either when the context has no conversation id or when the repository yields no
     * conversation for that id. Callers report both cases with the same error.
     */
    private fun requireConversation(context: ToolExecutionContext) =
        context.conversationId?.let { repositoryProvider().getConversation(it) }
}
