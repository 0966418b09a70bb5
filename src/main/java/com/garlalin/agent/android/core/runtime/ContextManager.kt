/*
 * Estimates token counts for messages from character classes and provider image costs, and
 * rewrites the message list in compact once the estimate passes a threshold fraction of the
 * window. Compaction first moves all system messages to the front. It then replaces the older
 * non-system messages with a marker and a snippet summary, and keeps the last six non-system
 * messages. Finally it drops the earliest unprotected non-system messages until the list fits the
 * full available budget. Options can be replaced at runtime through setMaxContextTokens, and every
 * later budget check reads the current options.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import kotlin.math.ceil

/**
 * Estimates token usage and compacts the LLM message list when it exceeds
 * the context window budget. Uses character-based estimation.
 */
class ContextManager(
    private var options: ContextManagerOptions = ContextManagerOptions(),
) {

    /**
     * Recomputed on each read, so a later setMaxContextTokens call takes effect; for example, max
     * 100000 with 8000 reserved gives 92000.
     */
    private val availableTokens: Int
        get() = options.maxContextTokens - options.reservedForResponse

    // ────────────────────────────────────────────────────────────────
    //  Token estimation
    // ────────────────────────────────────────────────────────────────

    /**
     * Estimate token count for a single [LlmMessage].
     * [provider] allows provider-aware image-token cost estimation.
     */
    fun estimateTokens(
        message: LlmMessage,
        provider: String = "",
    ): Int {
        // A blank provider and an unrecognised provider both resolve to the 1600 default.
        val imgCost = if (provider.isNotBlank()) imageTokenCost(provider) else DEFAULT_IMAGE_TOKEN_COST
        val contentTokens = message.content.sumOf { block ->
            when (block) {
                is LlmContentBlock.Text -> estimateTokenCount(block.text)
                is LlmContentBlock.Image -> imgCost
                is LlmContentBlock.ToolCall -> estimateTokenCount(block.name) + estimateTokenCount(block.arguments)
                is LlmContentBlock.ToolResult -> estimateTokenCount(block.content)
            }
        }
        // Adds a fixed overhead of 4 per message, so a message with no content blocks still costs
        // 4.
        return contentTokens + 4
    }

    /**
     * Estimate total tokens across all messages plus an optional system prompt.
     */
    fun estimateTotalTokens(
        messages: List<LlmMessage>,
        systemPrompt: String? = null,
    ): Int {
        val systemTokens = if (systemPrompt != null) estimateTokenCount(systemPrompt) else 0
        // Passes an empty provider, so every image counts 1600 here whatever model is in use.
        val messagesTokens = messages.sumOf { estimateTokens(it, "") }
        return systemTokens + messagesTokens
    }

    // ────────────────────────────────────────────────────────────────
    //  Budget check
    // ────────────────────────────────────────────────────────────────

    fun isOverBudget(
        messages: List<LlmMessage>,
        systemPrompt: String? = null,
    ): Boolean {
        // Triggers below the real budget: with 92000 available and a 0.8 threshold, it reports
        // over budget above 73600, while the drop loop in compact works against the full 92000.
        return estimateTotalTokens(messages, systemPrompt) > availableTokens * options.compactionThreshold
    }

    // ────────────────────────────────────────────────────────────────
    //  Compaction
    // ────────────────────────────────────────────────────────────────

    /**
     * Compresses [messages] to fit within the available token budget.
     *
     * If under budget, returns immediately unchanged.
     * Otherwise:
     *  1. Keeps the latest N non-system messages intact (recent messages).
     *  2. Replaces older non-system messages with a SYSTEM marker message
     *     and, when possible, a SYSTEM summary message.
     *  3. If still over budget after summarization, drops the oldest
     *     unprotected non-system messages.
     *
     * During that dropping, messages holding a matched tool call / tool result
     * pair and the last four messages are never removed.
     */
    fun compact(
        messages: List<LlmMessage>,
        systemPrompt: String? = null,
    ): CompactionResult {
        if (messages.isEmpty()) {
            return CompactionResult(messages = emptyList(), droppedMessageCount = 0, summaryGenerated = false)
        }
        // Under the threshold, the same list instance is returned untouched.
        if (!isOverBudget(messages, systemPrompt)) {
            return CompactionResult(messages = messages, droppedMessageCount = 0, summaryGenerated = false)
        }

        val recentCount = 6
        // Six or fewer messages are returned as-is even when over budget, and the drop count stays
        // 0.
        if (messages.size <= recentCount) {
            return CompactionResult(messages = messages, droppedMessageCount = 0, summaryGenerated = false)
        }

        // System messages keep their relative order but end up ahead of everything else, wherever
        // they stood before.
        val systemMsgs = messages.filter { it.role == LlmRole.SYSTEM }
        val nonSystemMsgs = messages.filter { it.role != LlmRole.SYSTEM }

        // With 10 non-system messages, the last 6 stay and the first 4 are summarized. If system
        // messages push the size past 6 while there are 6 or fewer non-system ones, older is empty
        // and no marker is added.
        val recentMsgs = nonSystemMsgs.takeLast(recentCount)
        val olderMsgs = nonSystemMsgs.dropLast(recentCount)

        val compactedMsgs = mutableListOf<LlmMessage>()
        compactedMsgs.addAll(systemMsgs)

        var summaryGenerated = false

        if (olderMsgs.isNotEmpty()) {
            compactedMsgs.add(
                LlmMessage(
                    role = LlmRole.SYSTEM,
                    content = listOf(LlmContentBlock.Text("[Context compacted: ${olderMsgs.size} earlier messages summarized to fit the context window]")),
                ),
            )

            // Null only when the older messages yield no snippets, such as blank text or images
            // alone; the marker is still added in that case.
            val summary = summarizeMessages(olderMsgs)
            if (summary != null) {
                summaryGenerated = true
                compactedMsgs.add(
                    LlmMessage(
                        role = LlmRole.SYSTEM,
                        content = listOf(LlmContentBlock.Text(summary)),
                    ),
                )
            }
        }

        compactedMsgs.addAll(recentMsgs)

        var aggressiveDropped = 0
        // Checks against the full available budget, not the threshold, and stops at two messages
        // or when no removable message is left, so the result can still be over budget.
        while (estimateTotalTokens(compactedMsgs, systemPrompt) > availableTokens && compactedMsgs.size > 2) {
            // Rebuilt on every pass because each removal shifts the indices that later entries sit
            // at.
            val protectedIndices = buildProtectedIndices(compactedMsgs)

            // Picks the earliest non-system, unprotected index. Marker and summary are SYSTEM, so
            // they are never chosen, and neither are the original system messages.
            val removeIdx = compactedMsgs.indices.firstOrNull { i ->
                val role = compactedMsgs[i].role
                role != LlmRole.SYSTEM && i !in protectedIndices
            } ?: break

            compactedMsgs.removeAt(removeIdx)
            aggressiveDropped++
        }

        // The count adds the summarized older messages to those dropped in the loop.
        return CompactionResult(
            messages = compactedMsgs,
            droppedMessageCount = olderMsgs.size + aggressiveDropped,
            summaryGenerated = summaryGenerated,
        )
    }

    /**
     * The value is stored without any check; it changes availableTokens for all later calls.
     */
    fun setMaxContextTokens(tokens: Int) {
        options = options.copy(maxContextTokens = tokens)
    }

    // ────────────────────────────────────────────────────────────────
    //  Helpers
    // ────────────────────────────────────────────────────────────────

    private fun buildProtectedIndices(messages: List<LlmMessage>): Set<Int> {
        val protected = mutableSetOf<Int>()
        val toolCallIds = mutableMapOf<String, Int>()
        val toolResultIds = mutableMapOf<String, Int>()

        // If an id appears more than once, the later index overwrites the earlier one.
        messages.forEachIndexed { i, msg ->
            msg.content.forEach { block ->
                if (block is LlmContentBlock.ToolCall) {
                    toolCallIds[block.id] = i
                } else if (block is LlmContentBlock.ToolResult) {
                    toolResultIds[block.id] = i
                }
            }
        }

        // Only ids found both as a call and as a result are protected; a call without a result, or
        // a result without a call, stays removable.
        for ((id, callIdx) in toolCallIds) {
            val resultIdx = toolResultIds[id]
            if (resultIdx != null) {
                protected.add(callIdx)
                protected.add(resultIdx)
            }
        }

        val recentProtected = minOf(4, messages.size)
        val recentStart = messages.size - recentProtected
        for (i in recentStart until messages.size) {
            protected.add(i)
        }

        return protected
    }

    /**
     * Builds a plain-text digest of role-tagged text previews and tool calls and results, and
     * returns null when nothing is collected.
     */
    private fun summarizeMessages(messages: List<LlmMessage>): String? {
        if (messages.isEmpty()) return null

        val snippets = mutableListOf<String>()
        for (message in messages) {
            for (block in message.content) {
                when (block) {
                    is LlmContentBlock.Text -> {
                        if (block.text.isNotBlank()) {
                            // Takes 100 characters first and then flattens newlines. The trailing
                            // dots are added even when the text was shorter.
                            val preview = block.text.take(100).replace('\n', ' ')
                            snippets.add("[${message.role.wireName}]: $preview...")
                        }
                    }
                    is LlmContentBlock.ToolCall -> {
                        // Arguments are cut to 50 characters with no ellipsis.
                        snippets.add("[tool_call]: ${block.name}(${block.arguments.take(50)})")
                    }
                    is LlmContentBlock.ToolResult -> {
                        val preview = block.content.take(80)
                        snippets.add("[tool_result]: $preview...")
                    }
                    is LlmContentBlock.Image -> { /* skip */ }
                }
            }
        }

        if (snippets.isEmpty()) return null

        // Keeps only the last 10 snippets, so the earliest summarized content does not appear in
        // the summary at all.
        val limited = snippets.takeLast(10)
        return buildString {
            append("Earlier conversation summary:\n")
            append(limited.joinToString("\n"))
        }
    }

    companion object {
        /**
         * Used for blank or unrecognised providers and for the "anthropic" provider.
         */
        private const val DEFAULT_IMAGE_TOKEN_COST = 1600

        /** Provider-specific image token cost in tokens. */
        fun imageTokenCost(provider: String): Int = when (provider.lowercase()) {
            "anthropic" -> DEFAULT_IMAGE_TOKEN_COST
            "openai" -> 850
            "google", "gemini" -> 258
            else -> DEFAULT_IMAGE_TOKEN_COST
        }

        /**
         * Blank text costs 0 and any other text at least 1. "hello world" has 11 characters below
         * 128, giving 11/4 = 2.75, rounded up to 3.
         */
        fun estimateTokenCount(text: String): Int {
            if (text.isBlank()) return 0
            var asciiLetters = 0
            var cyrillic = 0
            var cjkLike = 0
            var other = 0

            for (ch in text) {
                // Iterates UTF-16 chars, so a character outside the basic plane, such as an emoji,
                // counts as two "other" chars.
                when {
                    // Counts every code below 128, including digits, spaces and punctuation, not
                    // only letters.
                    ch.code < 128 -> asciiLetters++
                    ch.code in 0x0400..0x04FF -> cyrillic++
                    ch.code in 0x3040..0x30FF -> cjkLike++
                    ch.code in 0x3400..0x4DBF -> cjkLike++
                    ch.code in 0x4E00..0x9FFF -> cjkLike++
                    ch.code in 0xAC00..0xD7AF -> cjkLike++
                    else -> other++
                }
            }

            // 8 ASCII plus 3 Cyrillic chars gives 2 + 1.2 = 3.2, which rounds up to 4. Four kana
            // or Han chars give 4/1.5 ≈ 2.67, which rounds up to 3.
            val tokenEstimate = (asciiLetters / 4.0) + (cyrillic / 2.5) + (cjkLike / 1.5) + (other / 2.0)
            return ceil(tokenEstimate).toInt().coerceAtLeast(1)
        }
    }
}
