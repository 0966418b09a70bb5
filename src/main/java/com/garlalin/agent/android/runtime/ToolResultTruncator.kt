package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole

/**
 * Truncates oversized tool results to prevent context overflow.
 *
 * This caps tool results to a maximum share of the context window.
 */
object ToolResultTruncator {

    /**
     * Maximum share of context window that a single tool result may occupy.
     */
    private const val MAX_CONTEXT_SHARE = 0.3

    /**
     * Minimum characters to keep from a tool result (avoid over-truncation).
     */
    private const val MIN_KEEP_CHARS = 2000

    /**
     * Hard cap on a single tool result.
     */
    private const val HARD_MAX_CHARS = 400_000

    /**
     * Calculate maximum characters for a single tool result based on context window size.
     */
    fun maxChars(contextWindowTokens: Int): Int {
        // Int multiplication overflows for windows above about 536 million tokens, giving a
        // negative value that the floor then lifts to 2000. Example: 128,000 tokens gives 512,000
        // chars, and 30% of that is 153,600.
        val contextChars = contextWindowTokens * 4 // ~4 chars per token
        return (contextChars * MAX_CONTEXT_SHARE).toInt()
            .coerceIn(MIN_KEEP_CHARS, HARD_MAX_CHARS)
    }

    /**
     * Truncate a tool result's text content if it exceeds the limit.
     * Adds a visible truncation marker.
     */
    fun truncate(content: String, maxChars: Int): String {
        // Content at or under the limit is returned as the same string, unchanged.
        if (content.length <= maxChars) return content

        val kept = content.take(maxChars)
        // The marker is appended after the kept text, so the result is longer than maxChars.
        return "$kept\n...[truncated: ${content.length} chars → $maxChars limit]"
    }

    /**
     * Check if any tool results in a message list exceed the context window share.
     */
    fun hasOversizedResults(
        messages: List<LlmMessage>,
        contextWindowTokens: Int
    ): Boolean {
        val limit = maxChars(contextWindowTokens)
        // Only Text and ToolResult blocks in TOOL messages are measured. Other block types are
        // never counted toward the limit.
        return messages.any { msg ->
            msg.role == LlmRole.TOOL &&
                msg.content.any { block ->
                    block is LlmContentBlock.Text && block.text.length > limit ||
                        block is LlmContentBlock.ToolResult && block.content.length > limit
                }
        }
    }

    /**
     * Truncate oversized tool results in a message list.
     * Returns a new list with truncated content.
     */
    fun truncateOversized(
        messages: List<LlmMessage>,
        contextWindowTokens: Int
    ): List<LlmMessage> {
        val limit = maxChars(contextWindowTokens)
        return messages.map { msg ->
            if (msg.role != LlmRole.TOOL) return@map msg

            val newContent = msg.content.map { block ->
                if (block is LlmContentBlock.Text && block.text.length > limit) {
                    LlmContentBlock.Text(truncate(block.text, limit))
                } else if (block is LlmContentBlock.ToolResult && block.content.length > limit) {
                    block.copy(content = truncate(block.content, limit))
                } else {
                    block
                }
            }
            // TOOL messages are always copied, even when no block was truncated.
            msg.copy(content = newContent)
        }
    }

    /**
     * Aggressive truncation.
     * Reduces each tool result to the normal limit scaled by [reductionFactor] (half by default).
     */
    fun aggressiveTruncate(
        messages: List<LlmMessage>,
        contextWindowTokens: Int,
        reductionFactor: Double = 0.5
    ): List<LlmMessage> {
        val baseLimit = maxChars(contextWindowTokens)
        // Only the floor is applied here. A reductionFactor above 1 can push the limit past the
        // normal hard cap. Example: a 153,600 limit halves to 76,800.
        val reducedLimit = (baseLimit * reductionFactor).toInt()
            .coerceAtLeast(MIN_KEEP_CHARS)

        return messages.map { msg ->
            if (msg.role != LlmRole.TOOL) return@map msg

            val newContent = msg.content.map { block ->
                if (block is LlmContentBlock.Text && block.text.length > reducedLimit) {
                    LlmContentBlock.Text(truncate(block.text, reducedLimit))
                } else if (block is LlmContentBlock.ToolResult && block.content.length > reducedLimit) {
                    block.copy(content = truncate(block.content, reducedLimit))
                } else {
                    block
                }
            }
            msg.copy(content = newContent)
        }
    }
}
