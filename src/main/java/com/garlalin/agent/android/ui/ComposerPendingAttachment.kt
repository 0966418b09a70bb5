/*
 * Wraps a message content block with a random UUID id, so that pending attachments can be told
 * apart.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.MessageContentBlock
import java.util.UUID

internal data class ComposerPendingAttachment(
    val id: String = UUID.randomUUID().toString(),
    val block: MessageContentBlock,
)
