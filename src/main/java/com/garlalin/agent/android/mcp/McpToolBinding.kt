/*
 * Links a tool to its server name, original tool name and client.
 */
package com.garlalin.agent.android.mcp

import com.garlalin.agent.android.tools.AndroidAgentTool

internal data class McpToolBinding(
    val serverName: String,
    val originalToolName: String,
    val client: AndroidMcpClient,
    val tool: AndroidAgentTool,
)
