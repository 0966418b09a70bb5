/*
 * Stands in for an LlmService: it echoes the latest user message and the conversation depth as a
 * streamed reply, without any network call. sendMessage emits one Thinking chunk, then the reply
 * in fragments, then Done with fixed token counts. The tools, systemPrompt, model and thinking
 * arguments are ignored.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.TokenUsage
import com.garlalin.agent.android.core.llm.getTextFromLlmMessage
import com.garlalin.agent.android.core.tool.ToolDefinition
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class PreviewLlmService : LlmService {
    override val id: String = "preview-android"
    override val displayName: String = "Preview Android Runtime"
    override val supportsStreaming: Boolean = true
    override val supportsToolCalls: Boolean = false
    override val maxContextTokens: Int = 128_000

    override fun sendMessage(
        messages: List<LlmMessage>,
        tools: List<ToolDefinition>?,
        systemPrompt: String,
        model: String?,
        thinking: Map<String, Any>?
    ): Flow<LlmStreamChunk> = flow {
        // With no user message, the echoed text is empty rather than failing.
        val lastUserMessage = messages.lastOrNull { it.role == LlmRole.USER }
        // Counts every message whose role is not SYSTEM.
        val historyDepth = messages.count { it.role != LlmRole.SYSTEM }
        val response = buildString {
            append("Android runtime is running with persisted provider wiring. ")
            append("Received: \"")
            append(lastUserMessage?.getTextFromLlmMessage().orEmpty())
            append("\". ")
            append("Conversation depth: ")
            append(historyDepth)
            append(" message(s).")
        }

        emit(LlmStreamChunk.Thinking("Planning response"))
        delay(30)
        // Emits 36-character fragments with short delays to simulate streaming; the last fragment
        // may be shorter.
        response.chunked(36).forEach { fragment ->
            emit(LlmStreamChunk.Text(fragment))
            delay(12)
        }
        // Token counts are constants, not derived from the text.
        emit(LlmStreamChunk.Done(TokenUsage(96, 64)))
    }

    /**
     * Reports success because nothing remote is contacted.
     */
    override suspend fun validateConnection(): Boolean = true
}
