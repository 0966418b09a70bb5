/*
 * Declares the per-conversation runtime API for sending turns, following up and aborting, with run
 * state published as a StateFlow keyed by conversation id. The block and reply overloads fall back
 * in steps to the plain-text sendMessage, so an implementer must supply only that method, abort
 * and runStates. The internal helpers prepare a turn: one cleans the content blocks, the other
 * builds a single preview string with an attachment summary.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import kotlinx.coroutines.flow.StateFlow

interface AgentRuntimeContract {
    val runStates: StateFlow<Map<String, ConversationRunState>>

    /**
     * By default every non-text block is dropped and the text blocks are joined with newlines, so
     * attachments are lost unless an implementation overrides this.
     */
    suspend fun sendMessage(conversationId: String, contentBlocks: List<MessageContentBlock>): Message {
        val fallbackText = contentBlocks
            .filterIsInstance<MessageContentBlock.Text>()
            .joinToString(separator = "\n") { it.text }
        return sendMessage(conversationId, fallbackText)
    }

    /**
     * The default ignores replyToId.
     */
    suspend fun sendMessage(
        conversationId: String,
        contentBlocks: List<MessageContentBlock>,
        replyToId: String?,
    ): Message = sendMessage(conversationId, contentBlocks)

    suspend fun sendMessage(conversationId: String, text: String): Message

    suspend fun followUp(conversationId: String, text: String): Message = sendMessage(conversationId, text)

    suspend fun abort(conversationId: String)
}

internal fun normalizeTurnBlocks(contentBlocks: List<MessageContentBlock>): List<MessageContentBlock> =
    contentBlocks.mapNotNull { block ->
        when (block) {
            is MessageContentBlock.Text -> {
                // Text blocks are trimmed and blank ones are removed, while other blocks pass
                // through unchanged.
                val normalized = block.text.trim()
                if (normalized.isEmpty()) null else MessageContentBlock.Text(normalized)
            }
            else -> block
        }
    }

internal fun buildTurnPreviewText(contentBlocks: List<MessageContentBlock>): String {
    val textBody = contentBlocks
        .filterIsInstance<MessageContentBlock.Text>()
        .joinToString(separator = "\n") { it.text.trim() }
        .trim()
    val attachmentSummary = buildAttachmentSummary(contentBlocks)
    return when {
        textBody.isNotBlank() && attachmentSummary != null -> "$textBody\n[Attachments: $attachmentSummary]"
        textBody.isNotBlank() -> textBody
        attachmentSummary != null -> "[Attachments: $attachmentSummary]"
        else -> ""
    }
}

private fun buildAttachmentSummary(contentBlocks: List<MessageContentBlock>): String? {
    // A linked map keeps the labels in first-seen order, and Image and ImagePath share one
    // counter.
    val counters = linkedMapOf<String, Int>()
    contentBlocks.forEach { block ->
        val label = when (block) {
            is MessageContentBlock.Image,
            is MessageContentBlock.ImagePath -> "image"
            is MessageContentBlock.File -> "file"
            is MessageContentBlock.Audio -> "audio note"
            is MessageContentBlock.Video -> "video"
            is MessageContentBlock.Canvas -> "canvas"
            is MessageContentBlock.ToolCall -> "tool call"
            is MessageContentBlock.ToolResult -> "tool result"
            is MessageContentBlock.Text -> null
        } ?: return@forEach
        counters[label] = (counters[label] ?: 0) + 1
    }
    if (counters.isEmpty()) return null
    // A count of one prints the bare label, and higher counts add the number and an s, so two
    // images and one file give "2 images, file".
    return counters.entries.joinToString(separator = ", ") { (label, count) ->
        if (count == 1) label else "$count ${label}s"
    }
}
