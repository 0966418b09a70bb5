/*
 * Defines the store for conversations, exposed both as an observable StateFlow and as a plain
 * snapshot. The default searchMessages scans the snapshot and uses buildSearchSnippet to shorten
 * each matching text into a window around the match. The default updateConversation is upsert with
 * the id taken from its argument.
 */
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
        if (normalizedQuery.isBlank()) return emptyList()
        // A limit of zero or below becomes 1, so a non-blank query can still return a hit.
        val boundedLimit = limit.coerceAtLeast(1)
        // Hits follow the snapshot's conversation order, and within each conversation the reverse
        // of sortedMessages. The limit is applied only after every conversation has been scanned.
        return snapshotConversations()
            .flatMap { conversation ->
                conversation.sortedMessages
                    .asReversed()
                    .mapNotNull { message ->
                        val text = message.textContent.trim()
                        // A match is a case-insensitive substring of the trimmed message text.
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
        // The id argument replaces whatever id the passed conversation carries.
        upsertConversation(conversation.copy(id = id))
    }
    suspend fun appendMessage(conversationId: String, message: Message)
    suspend fun deleteConversation(id: String)
}

internal fun buildSearchSnippet(
    text: String,
    query: String,
): String {
    val normalized = text.replace(Regex("\\s+"), " ").trim()
    // Text of up to 160 characters after whitespace collapsing is returned whole.
    if (normalized.length <= 160) return normalized
    val index = normalized.indexOf(query, ignoreCase = true)
    // The query can fail to match here, for example when its internal whitespace differs. The
    // result is then the first 157 characters plus "...", 160 in all.
    if (index < 0) return normalized.take(157) + "..."
    // Example: for a 300-character text, a match at index 100 and a 5-character query, start is 60
    // and end is 185. The output is "...", then characters 60 to 184, then "...".
    val start = (index - 40).coerceAtLeast(0)
    val end = (index + query.length + 80).coerceAtMost(normalized.length)
    return buildString {
        if (start > 0) append("...")
        append(normalized.substring(start, end).trim())
        if (end < normalized.length) append("...")
    }
}
