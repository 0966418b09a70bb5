package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult

import kotlinx.serialization.json.JsonObject

/**
 * A tool the agent can call by name: its definition is sent to the model, and execute runs a call
 * with the parsed JSON arguments.
 */
interface AndroidAgentTool {
    val definition: ToolDefinition

    suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult
}
