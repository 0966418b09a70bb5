package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import kotlinx.coroutines.flow.StateFlow

interface AgentRuntimeContract {
    val runStates: StateFlow<Map<String, ConversationRunState>>

    /**
     * Fallback drops every non-text block and joins text blocks with newlines, so attachments are
     * lost unless overridden.
     */
    suspend fun sendMessage(conversationId: String, contentBlocks: List<MessageContentBlock>): Message {
        val fallbackText = contentBlocks
            .filterIsInstance<MessageContentBlock.Text>()
            .joinToString(separator = "\n") { it.text }
        return sendMessage(conversationId, fallbackText)
    }

    /**
     * replyToId is ignored by default; implementations must override to honour it.
     */
    suspend fun sendMessage(
        conversationId: String,
        contentBlocks: List<MessageContentBlock>,
        replyToId: String?,
    ): Message = sendMessage(conversationId, contentBlocks)

    suspend fun sendMessage(conversationId: String, text: String): Message

    /**
     * By default a follow-up is just another send with no distinct handling.
     */
    suspend fun followUp(conversationId: String, text: String): Message = sendMessage(conversationId, text)

    suspend fun abort(conversationId: String)
}
