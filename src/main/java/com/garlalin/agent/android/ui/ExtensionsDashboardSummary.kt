/*
 * Immutable snapshot of extension totals, names and management rows for a dashboard; with every
 * default, a no-argument instance is an empty dashboard.
 */
package com.garlalin.agent.android.ui

/**
 * Counts are stored apart from the lists, so nothing here keeps skillCount equal to
 * skillNames.size or skillItems.size.
 */
data class ExtensionsDashboardSummary(
    val skillCount: Int = 0,
    val enabledSkillCount: Int = 0,
    val mcpServerCount: Int = 0,
    val pluginCount: Int = 0,
    val loadedPluginCount: Int = 0,
    val skillNames: List<String> = emptyList(),
    val mcpServerNames: List<String> = emptyList(),
    val pluginNames: List<String> = emptyList(),
    val skillItems: List<SkillManagementItem> = emptyList(),
    val mcpItems: List<McpManagementItem> = emptyList(),
    val pluginItems: List<PluginManagementItem> = emptyList()
)
