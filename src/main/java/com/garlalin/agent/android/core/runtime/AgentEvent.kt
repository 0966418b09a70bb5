package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.llm.TokenUsage

/**
 * Agent 生命周期事件。
 */
data class AgentEvent(
    val type: AgentEventType,
    val text: String? = null,
    val toolName: String? = null,
    val toolCallId: String? = null,
    val usage: TokenUsage? = null,
    val error: String? = null,
)
