/*
 * Writes an LLM-generated summary of a conversation into the memory store at most once per
 * conversation, tracking handled ids in a SharedPreferences string set. summarizeIfNeeded skips
 * conversations already in that set or with too few messages, then saves the id before calling the
 * model. It turns text blocks into LLM messages and stores any non-blank summary tagged with the
 * conversation id. If summarizing or storing throws, the id is removed again so that a later call
 * retries it.
 */
package com.garlalin.agent.android.runtime

import android.content.SharedPreferences
import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.state.MemoryStore

/**
 * Summarizes conversations into memory entries once they have enough messages.
 * Each conversation is summarized at most once; summarized ids are kept in preferences.
 */
class ConversationSummarizer(
    private val prefs: SharedPreferences,
    private val memoryStoreProvider: () -> MemoryStore,
    private val llmServiceProvider: () -> LlmService,
) {
    /**
     * This count covers all sorted messages, before blank ones are dropped: a 3-message
     * conversation is skipped and left unmarked, so it is reconsidered once it grows.
     */
    private val minMessagesForSummary = 4

    private val transcriptSummarizer = TranscriptSummarizer(maxSummaryTokens = 300, maxTranscriptLength = 30_000)
    private val summarizedIdsKey = "summarized_conversation_ids"
    private val maxTrackedIds = 500

    private fun getSummarizedIds(): MutableSet<String> {
        // The set is copied because the set returned by getStringSet must not be modified in
        // place.
        return prefs.getStringSet(summarizedIdsKey, emptySet())?.toMutableSet() ?: mutableSetOf()
    }

    private fun saveSummarizedIds(ids: Set<String>) {
        // The set is capped by keeping the last 500 ids in its iteration order, and any id dropped
        // here can be summarized again.
        val toSave = if (ids.size > maxTrackedIds) {
            ids.toList().takeLast(maxTrackedIds).toSet()
        } else {
            ids
        }
        prefs.edit().putStringSet(summarizedIdsKey, toSave).apply()
    }

    suspend fun summarizeIfNeeded(conversation: Conversation) {
        val convId = conversation.id
        val ids = getSummarizedIds()
        if (convId in ids) return

        val messages = conversation.sortedMessages
        if (messages.size < minMessagesForSummary) return

        // The id is marked and saved before the suspending LLM call, so an overlapping call for
        // the same conversation returns early at the id check.
        ids.add(convId)
        saveSummarizedIds(ids)

        // Convert messages to LLM messages for the summarizer
        val llmMessages = messages.mapNotNull { msg ->
            val text = msg.contentBlocks
                .filterIsInstance<MessageContentBlock.Text>()
                .joinToString("\n") { it.text }
            // Messages whose text blocks are absent or all blank are dropped.
            if (text.isBlank()) return@mapNotNull null
            LlmMessage(
                role = when (msg.role) {
                    MessageRole.USER -> LlmRole.USER
                    MessageRole.ASSISTANT -> LlmRole.ASSISTANT
                    MessageRole.TOOL -> LlmRole.TOOL
                    MessageRole.SYSTEM -> LlmRole.SYSTEM
                },
                content = listOf(LlmContentBlock.Text(text)),
            )
        }

        // Returning here, or getting a blank summary, leaves the id marked, so that conversation
        // is never retried.
        if (llmMessages.isEmpty()) return

        val llmService = llmServiceProvider()

        try {
            val summary = transcriptSummarizer.summarizeWithFallback(llmMessages, llmService)
            if (summary.isNotBlank()) {
                memoryStoreProvider().store(
                    content = "Conversation '${conversation.title}' (${messages.size} messages): $summary",
                    tags = listOf("conversation_summary", convId),
                    importance = 0.6,
                    sourceConversationId = convId,
                )
            }
        } catch (e: Exception) {
            // Unmark the conversation so it can be summarized again later
            val retryIds = getSummarizedIds()
            retryIds.remove(convId)
            saveSummarizedIds(retryIds)
        }
    }
}
