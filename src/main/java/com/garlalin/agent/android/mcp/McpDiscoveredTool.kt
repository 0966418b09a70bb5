/*
 * Pairs a ToolDefinition with the original name kept alongside it.
 */
package com.garlalin.agent.android.mcp

import com.garlalin.agent.android.core.tool.ToolDefinition

data class McpDiscoveredTool(
    val originalName: String,
    val definition: ToolDefinition,
)
