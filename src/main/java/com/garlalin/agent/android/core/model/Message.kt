/*
 * Models one chat message as an immutable record whose body is a list of content blocks, with
 * derived views of its text and tool calls.
 */
package com.garlalin.agent.android.core.model

import java.time.Instant
import java.util.UUID

/**
 * Id and createdAt default per construction, so two Messages built from identical arguments are
 * unequal unless both are passed.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    val createdAt: Instant = Instant.now(),
    val contentBlocks: List<MessageContentBlock>,
    val toolCallId: String? = null,
    val isStreaming: Boolean = false,
    val replyToId: String? = null,
    val tokenCount: Int? = null,
    /** Originating device identifier. */
    val sourceDeviceId: String? = null,
    /** Device type of the originating device. */
    val sourceDeviceType: String? = null,
) {
    /**
     * Joins only Text blocks with newlines, so Text("a"), ToolCall, Text("b") gives "a\nb"; with
     * no Text blocks it is empty.
     */
    val textContent: String
        get() = contentBlocks
            .filterIsInstance<MessageContentBlock.Text>()
            .joinToString("\n") { it.text }

    /**
     * Recomputed on every access, keeping block order.
     */
    val toolCalls: List<MessageContentBlock.ToolCall>
        get() = contentBlocks.filterIsInstance<MessageContentBlock.ToolCall>()
}
