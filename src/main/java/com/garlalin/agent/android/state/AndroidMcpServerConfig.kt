/*
 * Immutable settings for one MCP server: name, URL, tool names and an enabled flag.
 */
package com.garlalin.agent.android.state

data class AndroidMcpServerConfig(
    val name: String,
    val url: String,
    val toolNames: List<String> = emptyList(),
    val isEnabled: Boolean = true
)
