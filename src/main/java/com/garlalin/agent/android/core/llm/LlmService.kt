package com.garlalin.agent.android.core.llm

import com.garlalin.agent.android.core.tool.ToolDefinition
import kotlinx.coroutines.flow.Flow

/**
 * One LLM backend. sendMessage streams the reply as chunks; tools is null when the turn offers none;
 * thinking is the turn's thinking parameters (ThinkingLevelManager.thinkingParameters), null for none.
 */
interface LlmService {
    val id: String
    val displayName: String
    val supportsStreaming: Boolean
    val supportsToolCalls: Boolean
    val maxContextTokens: Int

    fun sendMessage(
        messages: List<LlmMessage>,
        tools: List<ToolDefinition>?,
        systemPrompt: String,
        model: String?,
        thinking: Map<String, Any>? = null,
    ): Flow<LlmStreamChunk>

    suspend fun validateConnection(): Boolean
}
