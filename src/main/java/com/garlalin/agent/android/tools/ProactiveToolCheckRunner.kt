package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.state.ScriptedToolDefinition

/**
 * Runs one check of a proactive tool for its conversation.
 */
interface ProactiveToolCheckRunner {
    /**
     * Returns the scripted tool's raw result for this one check.
     */
    suspend fun run(definition: ScriptedToolDefinition, conversationId: String): ToolResult
}
