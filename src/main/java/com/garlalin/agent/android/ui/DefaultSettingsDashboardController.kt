/*
 * Builds a settings dashboard snapshot from tool, extension, scripted-tool, memory, mesh and
 * channel data read from AppEnvironment, plus the sign-in and billing state passed in. Each read
 * is wrapped in runCatching, so a failing source becomes an empty list, a default snapshot or null
 * instead of an exception. The gathered values are folded into per-section summaries, and the name
 * preview lists in the tool, extension and mesh sections are cut to three. The object keeps no
 * state, so a change made through the two setters only shows up in the next snapshot call.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.billing.BillingUiState
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.ExtensionsSnapshot
import com.garlalin.agent.android.state.MemoryStats

internal object DefaultSettingsDashboardController : SettingsDashboardController {
    override fun snapshot(
        settings: AppSettingsSnapshot,
        billing: BillingUiState,
        conversationCount: Int,
    ): SettingsDashboardSnapshot {
        // If reading the catalog fails, the tool list is empty and every isActive check below
        // compares null with true, so all tools count as inactive.
        val toolCatalog = runCatching { AppEnvironment.toolCatalog }.getOrNull()
        val tools = toolCatalog?.getEntries().orEmpty()
        // A failed read yields a default ExtensionsSnapshot, whose skill, MCP server and plugin
        // lists then feed the counts below.
        val extensions = runCatching { AppEnvironment.extensionsSnapshot() }.getOrDefault(ExtensionsSnapshot())
        val scriptedTools = runCatching { AppEnvironment.listScriptedTools() }.getOrDefault(emptyList())
        val memoryStats = runCatching { AppEnvironment.memoryStats() }.getOrDefault(MemoryStats())
        // Only the three most recent memories are requested, and each is later cut to its first 72
        // characters for display.
        val recentMemories = runCatching { AppEnvironment.recentMemories(3) }.getOrDefault(emptyList())
        // A null mesh snapshot makes the mesh summary report not paired, with zero peers, zero
        // online peers and zero remote tools.
        val mesh = runCatching { AppEnvironment.meshSnapshot() }.getOrNull()
        val channelRegistry = runCatching { AppEnvironment.channelRegistrySnapshot() }.getOrNull()
        // This total counts skills, MCP servers, plugins and scripted tools together; for example,
        // 2 skills, 1 server, 0 plugins and 3 scripted tools give 6 installed items for the store
        // summary.
        val premiumInstalledItemCount = extensions.skills.size +
            extensions.mcpServers.size +
            extensions.plugins.size +
            scriptedTools.size

        // Only plugins whose status wire name is "loaded" count as loaded. Average importance
        // becomes a truncated percent, so 0.756 gives 75. Pairing depends only on a non-null mesh
        // config, while online peers and remote tools come from the live peer maps.
        return SettingsDashboardSnapshot(
            toolSummary = ToolDashboardSummary(
                totalCount = tools.size,
                activeCount = tools.count { toolCatalog?.isActive(it.name) == true },
                customCount = scriptedTools.size,
                customToolNames = scriptedTools.take(3).map { it.name },
                toolItems = tools.map { entry ->
                    ToolManagementItem(
                        name = entry.name,
                        description = entry.description,
                        category = entry.category,
                        isActive = toolCatalog?.isActive(entry.name) == true,
                        isCore = entry.isCore,
                    )
                },
            ),
            extensionsSummary = ExtensionsDashboardSummary(
                skillCount = extensions.skills.size,
                enabledSkillCount = extensions.skills.count { it.isEnabled },
                mcpServerCount = extensions.mcpServers.size,
                pluginCount = extensions.plugins.size,
                loadedPluginCount = extensions.plugins.count { it.status.wireName == "loaded" },
                skillNames = extensions.skills.take(3).map { it.name },
                mcpServerNames = extensions.mcpServers.take(3).map { it.name },
                pluginNames = extensions.plugins.take(3).map { it.name },
                skillItems = extensions.skills.map { skill ->
                    SkillManagementItem(
                        name = skill.name,
                        description = skill.description,
                        isEnabled = skill.isEnabled,
                        triggers = skill.triggers,
                    )
                },
                mcpItems = extensions.mcpServers.map { server ->
                    McpManagementItem(
                        name = server.name,
                        url = server.url,
                        isEnabled = server.isEnabled,
                        toolCount = server.toolNames.size,
                    )
                },
                pluginItems = extensions.plugins.map { plugin ->
                    PluginManagementItem(
                        name = plugin.name,
                        status = plugin.status.wireName,
                        toolCount = plugin.toolCount,
                        error = plugin.error,
                    )
                },
            ),
            memorySummary = MemoryDashboardSummary(
                totalEntries = memoryStats.totalCount,
                uniqueTags = memoryStats.uniqueTagCount,
                averageImportancePercent = (memoryStats.averageImportance * 100).toInt(),
                recentEntries = recentMemories.map { it.content.take(72) },
            ),
            meshSummary = MeshDashboardSummary(
                isPaired = mesh?.config != null,
                peerCount = mesh?.config?.peers?.size ?: 0,
                onlinePeerCount = mesh?.peers?.values?.count { it.isOnline } ?: 0,
                remoteToolCount = mesh?.peerToolInfos?.values?.sumOf { it.size } ?: 0,
                peerNames = mesh?.peers?.values?.take(3)?.map { it.deviceName }.orEmpty(),
            ),
            channelSummary = when {
                // A null or blank auth token marks channels unavailable but still reports the
                // registry's config count, without the extra relay account.
                settings.authToken.isNullOrBlank() -> ChannelDashboardSummary(
                    isAvailable = false,
                    configuredCount = channelRegistry?.configs?.size ?: 0,
                    description = "Sign in to unlock Telegram account relay and server-backed channel management.",
                )
                // Signed in: the Telegram relay counts as one account on top of the registered channels.
                else -> ChannelDashboardSummary(
                    isAvailable = true,
                    configuredCount = (channelRegistry?.configs?.size ?: 0) + 1,
                    description = "Android now manages Telegram relay auth plus registered bot, Slack, Discord, WhatsApp and email channels.",
                )
            },
            storeSummary = StoreDashboardSummary(
                installedItemCount = premiumInstalledItemCount,
                billingProductCount = billing.products.size,
            ),
        )
    }

    /**
     * The Boolean result comes straight from AppEnvironment; no check on the name is made here.
     */
    override fun setToolEnabled(name: String, enabled: Boolean): Boolean {
        return AppEnvironment.setToolEnabled(name, enabled)
    }

    /**
     * Like the tool toggle, this only forwards the change, and the dashboard reflects it on the
     * next snapshot call.
     */
    override fun setSkillEnabled(name: String, enabled: Boolean): Boolean {
        return AppEnvironment.setSkillEnabled(name, enabled)
    }
}
