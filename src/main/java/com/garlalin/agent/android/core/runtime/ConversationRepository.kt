package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import kotlinx.coroutines.flow.StateFlow

/**
 * Store for conversations and their messages.
 */
interface ConversationRepository {
    fun observeConversations(): StateFlow<List<Conversation>>
    fun snapshotConversations(): List<Conversation>
    fun searchMessages(query: String, limit: Int = 100): List<ConversationMessageSearchResult> {
        val normalizedQuery = query.trim()
        // A blank or whitespace-only query returns nothing rather than matching every message.
        if (normalizedQuery.isBlank()) return emptyList()
        // Zero or negative limits still return at most one result instead of none.
        val boundedLimit = limit.coerceAtLeast(1)
        // Conversations keep snapshot order while messages within each are walked newest first,
        // and the limit is applied after all matches are collected across every conversation.
        return snapshotConversations()
            .flatMap { conversation ->
                conversation.sortedMessages
                    .asReversed()
                    .mapNotNull { message ->
                        val text = message.textContent.trim()
                        // Matching is a case-insensitive substring test against the trimmed text;
                        // messages with blank text never match.
                        if (text.isBlank() || !text.contains(normalizedQuery, ignoreCase = true)) {
                            null
                        } else {
                            ConversationMessageSearchResult(
                                conversationId = conversation.id,
                                conversationTitle = conversation.displayTitle,
                                messageId = message.id,
                                snippet = buildSearchSnippet(text, normalizedQuery)
                            )
                        }
                    }
            }
            .take(boundedLimit)
    }
    fun getConversation(id: String): Conversation?
    suspend fun createConversation(seed: Conversation = Conversation()): Conversation
    suspend fun upsertConversation(conversation: Conversation)
    suspend fun updateConversation(id: String, conversation: Conversation) {
        // The given id always wins over any id already on the conversation.
        upsertConversation(conversation.copy(id = id))
    }
    suspend fun appendMessage(conversationId: String, message: Message)
    suspend fun deleteConversation(id: String)
}

/**
 * The message text on one line; a text longer than 160 characters is cut to 40 characters before
 * the first match and 80 after it, or to its start when the query is not found, with "..." marking
 * each cut.
 */
internal fun buildSearchSnippet(text: String, query: String): String {
    val normalized = text.replace(Regex("\\s+"), " ").trim()
    if (normalized.length <= 160) return normalized
    val index = normalized.indexOf(query, ignoreCase = true)
    if (index < 0) return normalized.take(157) + "..."
    val start = (index - 40).coerceAtLeast(0)
    val end = (index + query.length + 80).coerceAtMost(normalized.length)
    return buildString {
        if (start > 0) append("...")
        append(normalized.substring(start, end).trim())
        if (end < normalized.length) append("...")
    }
}
