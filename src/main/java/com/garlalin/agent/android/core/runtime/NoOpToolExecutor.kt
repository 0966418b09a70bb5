/*
 * Fallback executor that offers no tools: its definition list is empty, and any call still made
 * gets an error result naming the requested tool.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError

class NoOpToolExecutor : ToolExecutorContract {
    override val definitions: List<ToolDefinition> = emptyList()
    override suspend fun execute(call: ToolCallRequest): ToolResult = toolError("Tool '${call.name}' is not available in the Android runtime yet.")
}
