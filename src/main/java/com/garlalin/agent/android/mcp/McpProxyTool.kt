/*
 * Wraps a tool as an AndroidAgentTool that hands each call's arguments, keyed by its exposed name,
 * to the manager.
 */
package com.garlalin.agent.android.mcp

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.tools.AndroidAgentTool
import com.garlalin.agent.android.tools.ToolExecutionContext
import kotlinx.serialization.json.JsonObject

internal class McpProxyTool(
    override val definition: ToolDefinition,
    private val exposedName: String,
    private val manager: AndroidMcpManager,
) : AndroidAgentTool {
    /**
     * The execution context is ignored; routing relies only on exposedName.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        manager.executeTool(exposedName, arguments)
}
