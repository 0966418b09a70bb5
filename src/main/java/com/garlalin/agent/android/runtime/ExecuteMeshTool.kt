/*
 * Runs a named tool through the shared tool executor and returns its result.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.tool.ToolResult

import kotlinx.serialization.json.JsonObject

internal suspend fun executeMeshTool(toolName: String, arguments: kotlinx.serialization.json.JsonObject): ToolResult {
    // The id is the prefix plus the nanosecond clock; the arguments go as JSON text.
    val request = ToolCallRequest(
        "mesh-${System.nanoTime()}",
        toolName,
        arguments.toString()
    )
    return AppEnvironment.toolExecutorBacking.execute(request)
}
