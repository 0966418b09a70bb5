package com.garlalin.agent.android.core.llm

/**
 * What a provider's stream yields: text and thinking deltas, whole tool calls, the final usage, or
 * an error reported inside the stream.
 */
sealed class LlmStreamChunk {
    data class Text(val text: String) : LlmStreamChunk()
    data class Thinking(val text: String) : LlmStreamChunk()
    data class ToolCall(val id: String, val name: String, val arguments: String) : LlmStreamChunk()
    data class Done(val usage: TokenUsage) : LlmStreamChunk()
    /**
     * A stream error arrives as a chunk, not an exception, so collectors must handle it alongside
     * Done.
     */
    data class Error(val message: String) : LlmStreamChunk()
}

/**
 * Counts a provider does not report stay 0.
 */
data class TokenUsage(
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val cacheReadTokens: Int = 0,
    val cacheWriteTokens: Int = 0,
)
