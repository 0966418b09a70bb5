/*
 * Immutable record of one server's url, tool count, status and last error.
 */
package com.garlalin.agent.android.mcp

data class McpServerSnapshot(
    val name: String,
    val url: String,
    val toolCount: Int,
    val status: McpServerStatus,
    val lastError: String? = null,
)
