/*
 * Converts conversation-store messages to the LLM provider's message form and back. Roles map one
 * to one in both directions. Going out, each stored content block becomes an LLM block: image
 * paths are loaded as image bytes where possible, and file, canvas, audio and video blocks become
 * text placeholders. Coming back, only the four LLM block kinds exist. For tool messages, the
 * canvas and file attachments of the raw tool result are added as extra blocks.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.tool.ToolResult
import java.io.File
import java.time.Instant

/**
 * Convert Message to LlmMessage for the LLM provider.
 */
fun Message.toLlmMessage(): LlmMessage {
    return LlmMessage(
        role = role.toLlmRole(),
        content = contentBlocks.mapNotNull { it.toLlmContentBlock() },
        toolCallId = toolCallId
    )
}

/**
 * Convert LlmMessage to Message for the conversation store.
 */
fun LlmMessage.toConversationMessage(
    createdAt: Instant = Instant.now(),
    rawToolResult: ToolResult? = null
): Message {
    // The list is mutable so that tool-result attachments can be appended after the converted LLM
    // blocks.
    val contentBlocks = content.map { it.toMessageContentBlock() }.toMutableList()
    // Only tool-role messages that come with a raw result get extra blocks; all other messages
    // keep just the converted content.
    if (role == LlmRole.TOOL && rawToolResult != null) {
        // A null or blank canvas adds nothing.
        rawToolResult.canvas?.takeIf { it.isNotBlank() }?.let { canvas ->
            contentBlocks += MessageContentBlock.Canvas(canvas)
        }
        // Each attached file adds one File block, in the order of the result's file list.
        rawToolResult.files.forEach { file ->
            contentBlocks += MessageContentBlock.File(
                name = file.name,
                path = file.path,
                size = file.size.toInt()
            )
        }
    }
    return Message(
        role = role.toMessageRole(),
        createdAt = createdAt,
        contentBlocks = contentBlocks,
        toolCallId = toolCallId
    )
}

private fun MessageRole.toLlmRole(): LlmRole = when (this) {
    MessageRole.SYSTEM -> LlmRole.SYSTEM
    MessageRole.USER -> LlmRole.USER
    MessageRole.ASSISTANT -> LlmRole.ASSISTANT
    MessageRole.TOOL -> LlmRole.TOOL
}

private fun LlmRole.toMessageRole(): MessageRole = when (this) {
    LlmRole.SYSTEM -> MessageRole.SYSTEM
    LlmRole.USER -> MessageRole.USER
    LlmRole.ASSISTANT -> MessageRole.ASSISTANT
    LlmRole.TOOL -> MessageRole.TOOL
}

private fun MessageContentBlock.toLlmContentBlock(): LlmContentBlock = when (this) {
    is MessageContentBlock.Text -> LlmContentBlock.Text(text)
    is MessageContentBlock.Image -> LlmContentBlock.Image(data, mimeType)
    is MessageContentBlock.ImagePath -> {
        // A missing file yields null through takeIf, and runCatching turns any read failure into
        // null as well, so the conversion never throws here.
        val bytes = runCatching {
            File(path).takeIf(File::exists)?.readBytes()
        }.getOrNull()
        // If bytes were read, the model receives the real image; otherwise it receives a text
        // marker that names the path.
        bytes?.let { LlmContentBlock.Image(it, mimeType) } ?: LlmContentBlock.Text("[Image attachment: $path]")
    }
    is MessageContentBlock.ToolCall -> LlmContentBlock.ToolCall(id, name, arguments)
    is MessageContentBlock.ToolResult -> LlmContentBlock.ToolResult(id, content, isError)
    is MessageContentBlock.File -> LlmContentBlock.Text(
        buildString {
            // For example, name "a.pdf", size 2048 and path "docs/a.pdf" give "[File attachment:
            // a.pdf (2048 bytes). Use file_manager with path 'docs/a.pdf' to inspect it.]". With a
            // blank path, the file_manager hint is left out.
            append("[File attachment: ")
            append(name)
            append(" (")
            append(size)
            append(" bytes).")
            path.takeIf { it.isNotBlank() }?.let {
                append(" Use file_manager with path '")
                append(it)
                append("' to inspect it.")
            }
            append("]")
        }
    )
    is MessageContentBlock.Canvas -> LlmContentBlock.Text(content)
    is MessageContentBlock.Audio -> LlmContentBlock.Text(transcription ?: "[Audio attachment: $path]")
    is MessageContentBlock.Video -> LlmContentBlock.Text("[Video attachment: $path]")
}

/**
 * A Message converted out and back does not keep its file, canvas, audio, video or image-path
 * blocks; they come back as Text or Image.
 */
private fun LlmContentBlock.toMessageContentBlock(): MessageContentBlock = when (this) {
    is LlmContentBlock.Text -> MessageContentBlock.Text(text)
    is LlmContentBlock.Image -> MessageContentBlock.Image(data, mimeType)
    is LlmContentBlock.ToolCall -> MessageContentBlock.ToolCall(id, name, arguments)
    is LlmContentBlock.ToolResult -> MessageContentBlock.ToolResult(id, content, isError)
}
