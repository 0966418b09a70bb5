package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.TokenUsage
import com.garlalin.agent.android.core.tool.ToolResult

/**
 * Result of one agent turn; tool results are keyed by tool call id and default to none.
 */
data class AgentTurnResult(
    val response: String,
    val messages: List<LlmMessage>,
    val usage: TokenUsage,
    val toolResultsByCallId: Map<String, ToolResult> = emptyMap(),
    val hasPendingTodos: Boolean = false,
)
