/*
 * Display snapshot of one MCP server: connection, tool count, credential presence.
 */
package com.garlalin.agent.android.ui.settings

data class McpServerUiState(
    val name: String,
    val url: String,
    val isConnected: Boolean,
    val toolCount: Int,
    val hasCredentials: Boolean
)
