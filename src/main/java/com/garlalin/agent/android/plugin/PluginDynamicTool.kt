/*
 * Wraps a plugin's tool under a global name chosen by the manager and hands execution to a
 * supplied lambda. AndroidPluginManager points that lambda at the script runtime.
 */
package com.garlalin.agent.android.plugin

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.tools.AndroidAgentTool
import com.garlalin.agent.android.tools.ToolExecutionContext
import kotlinx.serialization.json.JsonObject

internal class PluginDynamicTool(
    exposedName: String,
    originalDefinition: ToolDefinition,
    descriptionPrefix: String,
    private val executeTool: suspend (JsonObject, ToolExecutionContext) -> ToolResult,
) : AndroidAgentTool {
    override val definition: ToolDefinition =
        originalDefinition.copy(
            name = exposedName,
            description = "[Plugin $descriptionPrefix] ${originalDefinition.description.ifBlank { originalDefinition.name }}",
        )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult = executeTool(arguments, context)
}
