/*
 * Holds one search hit: the conversation, its title, the message and a snippet.
 */
package com.garlalin.agent.android.core.runtime

data class ConversationMessageSearchResult(
    val conversationId: String,
    val conversationTitle: String,
    val messageId: String,
    val snippet: String
)
