/*
 * Groups the installed skills, MCP server configs and plugin records into one immutable value,
 * each list empty by default.
 */
package com.garlalin.agent.android.state

data class ExtensionsSnapshot(
    val skills: List<AndroidSkillDefinition> = emptyList(),
    val mcpServers: List<AndroidMcpServerConfig> = emptyList(),
    val plugins: List<AndroidPluginRecord> = emptyList(),
)
