package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock

/**
 * Pairs a message with a mode and canvas JSON.
 */
internal data class RenderSurfaceRequest(
    val messageId: String,
    val mode: RenderSurfaceMode,
    val canvasJson: String,
)

/** The conversation's latest canvas block, as a request to show it on the canvas surface. */
internal fun latestRenderSurfaceRequest(conversation: Conversation): RenderSurfaceRequest? =
    conversation.sortedMessages.asReversed().firstNotNullOfOrNull { message ->
        message.contentBlocks.filterIsInstance<MessageContentBlock.Canvas>().lastOrNull()
            ?.let { RenderSurfaceRequest(message.id, RenderSurfaceMode.CANVAS, it.content) }
    }
