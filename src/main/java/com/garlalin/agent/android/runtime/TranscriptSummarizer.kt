package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import kotlin.coroutines.cancellation.CancellationException

/**
 * Summarizes conversation transcripts using the LLM service.
 *
 * Converts a list of [LlmMessage] objects into a concise summary
 * that preserves key facts, decisions, and context for continuing
 * the conversation.
 *
 * Includes progressive fallback strategies for handling large transcripts:
 * stage the summary, merge partial summaries if needed, and fall back to
 * metadata counters as a last resort.
 */
class TranscriptSummarizer(
    private val maxSummaryTokens: Int = 500,
    private val maxTranscriptLength: Int = 50_000,
) {

    // ------------------------------------------------------------------
    // Core summarization
    // ------------------------------------------------------------------

    /**
     * Summarize a list of conversation messages into a concise text.
     *
     * @param messages The conversation messages to summarize.
     * @param service The [LlmService] to use for summarization.
     * @param tokenLimit Optional override for the summary token limit.
     * @return A text summary of the conversation.
     */
    suspend fun summarize(
        messages: List<LlmMessage>,
        service: LlmService?,
        tokenLimit: Int? = null,
    ): String {
        // Returns this before the null-service check, so an empty list never reaches the metadata
        // fallback.
        if (messages.isEmpty()) return "No messages to summarize."

        if (service == null) {
            return generateMetadataFallback(messages)
        }

        val limit = tokenLimit ?: maxSummaryTokens
        val transcript = formatTranscript(messages)

        val prompt = """
            Summarize the following conversation transcript concisely. Focus on:
            - Key facts discussed
            - Decisions made
            - Action items or outcomes
            - Important context for continuing the conversation

            Keep the summary under $limit tokens.

            Transcript:
            $transcript
        """.trimIndent()

        val summary = streamToText(service, prompt, SYSTEM_PROMPT)
        // An empty stream, such as one that only sent non-text chunks, still yields counts rather
        // than an empty string.
        return summary.ifEmpty { generateMetadataFallback(messages) }
    }

    // ------------------------------------------------------------------
    // Staged summarization
    // ------------------------------------------------------------------

    /**
     * Summarize large conversations in stages by splitting into chunks.
     * Useful for transcripts that exceed the [maxTranscriptLength] threshold.
     *
     * @param messages The conversation messages to summarize.
     * @param service The [LlmService] to use for summarization.
     * @param parts Number of stages to split into (default: 2).
     * @return A text summary of the conversation.
     */
    suspend fun summarizeInStages(
        messages: List<LlmMessage>,
        service: LlmService?,
        parts: Int = 2,
    ): String {
        if (messages.isEmpty()) return "No messages to summarize."
        if (service == null) return generateMetadataFallback(messages)
        if (parts <= 1) return summarize(messages, service)

        val messageParts = splitByTokens(messages, parts)
        // The split can yield one part, for example a single message, so the plain path is used
        // instead of a merge call.
        if (messageParts.size <= 1) return summarize(messages, service)

        val partialSummaries = mutableListOf<String>()
        for ((index, part) in messageParts.withIndex()) {
            // A failed part is replaced by a placeholder line so the other parts can still be
            // merged instead of losing the whole summary.
            val s = try {
                summarize(part, service)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                "Part ${index + 1}: ${part.size} messages (summary unavailable)"
            }
            partialSummaries.add(s)
        }

        return if (partialSummaries.size <= 1) {
            partialSummaries.firstOrNull() ?: generateMetadataFallback(messages)
        } else {
            mergeSummaries(partialSummaries, service)
        }
    }

    // ------------------------------------------------------------------
    // Progressive fallback
    // ------------------------------------------------------------------

    /**
     * Summarize with progressive fallback strategies for large/problematic transcripts.
     *
     * Fallback order:
     * 1. Normal summarization (fits within [maxTranscriptLength])
     * 2. Staged summarization (split into 2-4 chunks, merge partial summaries)
     * 3. Filtered summarization (exclude oversized messages, note exclusions)
     * 4. Metadata fallback (just message counters)
     *
     * @param messages The conversation messages to summarize.
     * @param service The [LlmService] to use for summarization.
     * @return A text summary of the conversation.
     */
    suspend fun summarizeWithFallback(
        messages: List<LlmMessage>,
        service: LlmService?,
    ): String {
        // Uses a different message from summarize for empty input.
        if (messages.isEmpty()) return "No conversation history."
        if (service == null) return generateMetadataFallback(messages)

        // Fallback 1: Normal stage (fits within limit)
        try {
            // Length is measured on the formatted transcript, where each block is already cut to
            // MAX_LINE_LENGTH characters, so it can be well below the raw message size.
            val transcript = formatTranscript(messages)
            if (transcript.length <= maxTranscriptLength) {
                return summarize(messages, service)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Proceed to next fallback
        }

        // Fallback 2: Staged summarization (2-4 chunks)
        try {
            val estimatedTokens = estimateMessageTokens(messages)
            // One part per 20,000 estimated tokens, clamped to 2..4: 30,000 tokens gives 1, raised
            // to 2; 90,000 gives 4; 200,000 still gives 4.
            val numParts = (estimatedTokens / 20000).coerceIn(2, 4)
            return summarizeInStages(messages, service, numParts)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Proceed to next fallback
        }

        // Fallback 3: Filtered summarization (exclude oversized messages)
        try {
            // 5,000 estimated tokens is about 20,000 characters of text at four characters per
            // token.
            val filtered = messages.filter { !isOversized(it, 5000) }
            // Runs only if filtering removed something but not everything; otherwise this stage
            // would repeat the same request or send nothing.
            if (filtered.isNotEmpty() && filtered.size < messages.size) {
                val summary = summarize(filtered, service)
                val dropped = messages.size - filtered.size
                // The note tells the reader the summary is partial and how many messages were left
                // out.
                return "$summary [Note: $dropped large messages omitted from summary]"
            }
        } catch (e: Throwable) {
            // Proceed to metadata fallback
        }

        // Fallback 4: Metadata only
        return generateMetadataFallback(messages)
    }

    // ------------------------------------------------------------------
    // Metadata fallback
    // ------------------------------------------------------------------

    /**
     * Generate a metadata-only fallback when LLM summarization fails.
     * Provides counters from the message list without any narrative.
     *
     * @param messages The conversation messages.
     * @return A compact metadata string.
     */
    fun generateMetadataFallback(messages: List<LlmMessage>): String {
        val total = messages.size
        // Count messages by role
        var userCount = 0
        var assistantCount = 0
        var toolCount = 0

        for (m in messages) {
            // The when covers every role, so adding a role to LlmRole makes this fail to compile
            // until it is handled here.
            when (m.role) {
                LlmRole.USER -> userCount++
                LlmRole.ASSISTANT -> assistantCount++
                LlmRole.TOOL -> toolCount++
                LlmRole.SYSTEM -> {} // skip system
            }
        }

        // The total counts system messages too, so it can exceed the sum of the per-role counts.
        // Zero counts are left out: two user messages give "2 messages, 2 from user".
        val parts = mutableListOf("$total messages")
        if (userCount > 0) parts += "$userCount from user"
        if (assistantCount > 0) parts += "$assistantCount from assistant"
        if (toolCount > 0) parts += "$toolCount tool results"

        return parts.joinToString(", ")
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * Format a list of messages into a readable transcript string.
     */
    private fun formatTranscript(messages: List<LlmMessage>): String {
        // Each content block becomes its own line with the role prefix, so one message with three
        // blocks yields three lines.
        return messages.flatMap { m ->
            val role = formatRole(m.role)
            m.content.map { cb ->
                when (cb) {
                    is LlmContentBlock.Text -> "$role: ${cb.text.take(MAX_LINE_LENGTH)}"
                    is LlmContentBlock.ToolResult -> "$role: [" +
                        (if (cb.isError) "Error" else "Result") + ": " +
                        cb.content.take(MAX_LINE_LENGTH) + "]"
                    is LlmContentBlock.ToolCall -> "$role: [Tool: ${cb.name}" +
                        "(" + cb.arguments.take(MAX_LINE_LENGTH) + ")]"
                    is LlmContentBlock.Image -> "$role: [Image]"
                }
            }
        }.joinToString("\n")
    }

    private fun formatRole(role: LlmRole): String = when (role) {
        LlmRole.SYSTEM -> "System"
        LlmRole.USER -> "User"
        LlmRole.ASSISTANT -> "Assistant"
        LlmRole.TOOL -> "Tool"
    }

    /**
     * Split a message list into chunks of roughly equal token size.
     */
    private fun splitByTokens(
        messages: List<LlmMessage>,
        parts: Int,
    ): List<List<LlmMessage>> {
        if (parts <= 1 || messages.isEmpty()) return listOf(messages)
        val totalTokens = estimateMessageTokens(messages)
        // Integer division: 10,003 estimated tokens over 3 parts gives 3,334 per part. A single
        // message larger than this still stays whole in one part.
        val tokensPerPart = totalTokens / parts

        val result = mutableListOf<List<LlmMessage>>()
        var currentPart = mutableListOf<LlmMessage>()
        var currentTokens = 0

        for (m in messages) {
            val tokens = estimateTokens(m)
            // A new part starts only when the current one would pass the per-part budget, already
            // holds a message, and fewer than parts-1 parts are closed, so the last part takes all
            // the rest and the count never exceeds parts.
            if (currentTokens + tokens > tokensPerPart && currentPart.isNotEmpty() &&
                result.size < parts - 1) {
                result.add(currentPart)
                currentPart = mutableListOf(m)
                currentTokens = tokens
            } else {
                currentPart.add(m)
                currentTokens += tokens
            }
        }
        if (currentPart.isNotEmpty()) {
            result.add(currentPart)
        }

        // Only reachable with an empty list of messages; returning the input keeps callers from
        // ever seeing an empty split.
        return if (result.isEmpty()) listOf(messages) else result
    }

    /**
     * Merge multiple partial summaries into a single coherent summary.
     */
    private suspend fun mergeSummaries(
        summaries: List<String>,
        service: LlmService,
    ): String {
        // Guard for direct calls; summarizeInStages only calls this with two or more summaries.
        if (summaries.size <= 1) return summaries.firstOrNull() ?: ""

        val sb = StringBuilder()
        sb.append("Merge these partial conversation summaries into one coherent summary:")
        sb.append('\n').append('\n')
        for ((i, s) in summaries.withIndex()) {
            sb.append("Part ${i + 1}:").append('\n')
            sb.append(s).append('\n').append('\n')
        }
        sb.append("Create a single, concise merged summary preserving all key information.")
        sb.append('\n')
        val prompt = sb.toString()

        val merged = streamToText(service, prompt, MERGE_SYSTEM_PROMPT)
        // If the merge reply is empty, the partial summaries are joined raw so no content is lost.
        return merged.ifEmpty { summaries.joinToString(" | ") }
    }

    /**
     * Stream an LLM response and collect text chunks into a single string.
     */
    private suspend fun streamToText(
        service: LlmService,
        prompt: String,
        systemPrompt: String,
    ): String {
        val sb = StringBuilder()
        // The request carries only the prompt as one user message; earlier conversation is passed
        // inside the prompt text, not as history.
        service.sendMessage(
            listOf(LlmMessage(LlmRole.USER, listOf(LlmContentBlock.Text(prompt)))),
            null,
            systemPrompt,
            null,
        ).collect { chunk ->
            if (chunk is LlmStreamChunk.Text) {
                sb.append(chunk.text)
            }
        }
        return sb.toString()
    }

    /**
     * Estimate token count for a list of messages (~4 chars per token).
     */
    private fun estimateMessageTokens(messages: List<LlmMessage>): Int {
        return messages.sumOf { estimateTokens(it) }
    }

    /**
     * Estimate token count for a single message.
     */
    private fun estimateTokens(message: LlmMessage): Int {
        // Fixed cost of four tokens per message, so even a message with no content counts as 4.
        var tokens = 4 // per-message overhead
        for (cb in message.content) {
            // Text is about four characters per token. Tool calls add 50 and tool results add 20
            // for framing. An image is a flat 1,000 regardless of size.
            tokens += when (cb) {
                is LlmContentBlock.Text -> cb.text.length / 4
                is LlmContentBlock.ToolCall -> cb.arguments.length / 4 + 50
                is LlmContentBlock.ToolResult -> cb.content.length / 4 + 20
                is LlmContentBlock.Image -> 1000
            }
        }
        return tokens
    }

    private fun isOversized(message: LlmMessage, thresholdTokens: Int): Boolean {
        return estimateTokens(message) > thresholdTokens
    }

    companion object {
        private const val SYSTEM_PROMPT =
            "You are a helpful assistant that creates concise conversation summaries."
        private const val MERGE_SYSTEM_PROMPT =
            "You are a helpful assistant that merges conversation summaries."
        private const val MAX_LINE_LENGTH = 500
    }
}
