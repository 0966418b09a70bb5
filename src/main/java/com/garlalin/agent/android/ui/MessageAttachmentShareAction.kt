/*
 * Pairs a message content block with a tag and label, visible only within this file.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.MessageContentBlock

private data class MessageAttachmentShareAction(
    val tag: String,
    val label: String,
    val block: MessageContentBlock,
)
