/*
 * Helpers shared by the session tools: they classify a sub-session's status, format how long it
 * has run, find a sub-session by id or prefix, and render one message as history text.
 * Sub-sessions are conversations stored in SESSION_FOLDER, and the lookup only considers those.
 * SessionsHistoryTool resolves its target with findSessionConversation and renders each message
 * through formatHistoryLine.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.runtime.ConversationRunState

import java.time.Duration

// Folder in which sub-session conversations are stored.
private const val SESSION_FOLDER = "__session__"

/**
 * The order of checks sets precedence: an error means "failed" even while processing. Otherwise
 * processing or any pending message means "active", and an assistant reply means "completed". A
 * conversation with no run state and no assistant message is still "active".
 */
internal fun sessionStatus(
    runState: ConversationRunState?,
    convo: Conversation
): String = when {
    runState?.error != null -> "failed"
    runState?.isProcessing == true || (runState?.pendingMessages ?: 0) > 0 -> "active"
    convo.messages.any { it.role == MessageRole.ASSISTANT } -> "completed"
    else -> "active"
}

internal fun formatDuration(convo: Conversation): String {
    // abs() keeps the result non-negative even if updatedAt precedes createdAt.
    val d = Duration.between(convo.createdAt, convo.updatedAt).abs()
    val minutes = d.toMinutes()
    // For example, 40 seconds gives "<1m", 45 minutes gives "45m", and 125 minutes gives "2h 5m".
    return when {
        minutes < 1L -> "<1m"
        minutes < 60L -> "${minutes}m"
        else -> "${minutes / 60}h ${minutes % 60}m"
    }
}

internal fun findSessionConversation(idOrPrefix: String, repository: ConversationRepository): Conversation? {
    val trimmed = idOrPrefix.trim()
    // Returns the first match in snapshot order. The prefix test ignores case, so a full id in
    // different case still matches. A blank argument trims to "", which is a prefix of every id
    // and so matches the first session conversation.
    return repository.snapshotConversations().firstOrNull { conversation ->
        conversation.folder == SESSION_FOLDER && (
            conversation.id == trimmed || conversation.id.startsWith(trimmed, ignoreCase = true)
        )
    }
}

internal fun formatHistoryLine(message: Message, includeTools: Boolean): String {
    val prefix = when (message.role) {
        MessageRole.USER -> "[User]"
        MessageRole.ASSISTANT -> "[Assistant]"
        MessageRole.TOOL -> "[Tool]"
        MessageRole.SYSTEM -> "[System]"
    }
    val lines = mutableListOf<String>()
    // Blank text is skipped, so a message with no text and no rendered tool blocks yields an empty
    // string.
    message.textContent.takeIf { it.isNotBlank() }?.let { lines.add("$prefix $it") }
    if (includeTools) {
        // Only tool calls and tool results are shown, indented, with arguments and content cut to
        // 200 characters. Other block types are ignored.
        message.contentBlocks.forEach { block ->
            when (block) {
                is MessageContentBlock.ToolCall ->
                    lines.add("  [Tool Call] ${block.name}(${block.arguments.take(200)}) id=${block.id}")
                is MessageContentBlock.ToolResult -> {
                    val status = if (block.isError) "ERROR" else "OK"
                    lines.add("  [Tool Result $status] id=${block.id}: ${block.content.take(200)}")
                }
                else -> Unit
            }
        }
    }
    return lines.joinToString("\n")
}
