package com.garlalin.agent.android.core.model

import java.time.Instant
import java.util.UUID

/**
 * A chat with its messages. A new conversation gets a fresh random id and the current time unless
 * they are passed.
 */
data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = DEFAULT_TITLE,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
    val isPinned: Boolean = false,
    val systemPrompt: String? = null,
    val folder: String? = null,
    val enabledSkillNames: List<String>? = null,
    val enabledMcpServers: List<String>? = null,
    val modelOverride: String? = null,
    val channelConfigId: String? = null,
    val channelSenderId: String? = null,
    val memoryMode: String? = null,
    val parentConversationId: String? = null,
    val branchFromMessageId: String? = null,
    val branchLabel: String? = null,
    val messages: List<Message> = emptyList(),
    val cachedDisplayTitle: String? = null,
    val agentId: String? = null,
) {
    /** Oldest first; sortedBy is stable, so messages with the same time keep their list order. */
    val sortedMessages: List<Message>
        get() = messages.sortedBy { it.createdAt }

    /**
     * Latest by createdAt, not the last list entry; each read sorts the whole list again.
     */
    val lastMessage: Message?
        get() = sortedMessages.lastOrNull()

    /**
     * The title the user or the app gave; while it is still the default, the cached title or the
     * start of the first user message stands in.
     */
    val displayTitle: String
        get() = title.takeIf { it.isNotBlank() && it != DEFAULT_TITLE }
            ?: cachedDisplayTitle?.takeIf { it.isNotBlank() }
            ?: sortedMessages.firstOrNull { it.role == MessageRole.USER }
                ?.textContent?.trim()?.lineSequence()?.firstOrNull()?.take(60)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_TITLE

    /** The start of the last message's text, on one line. */
    val preview: String
        get() = lastMessage?.textContent?.trim()?.replace(Regex("\\s+"), " ")?.take(120).orEmpty()

    companion object {
        // displayTitle treats a title equal to this as unset, so a chat titled exactly "New Chat"
        // still shows the derived title.
        const val DEFAULT_TITLE = "New Chat"
    }
}

fun textMessage(role: MessageRole, text: String): Message =
    Message(role = role, contentBlocks = listOf(MessageContentBlock.Text(text)))

/** Plain text: one "Role: text" paragraph per message that has text. */
fun Conversation.exportAsText(): String = buildString {
    appendLine(displayTitle)
    // Messages with blank text are left out, so a conversation without text exports as the title
    // alone.
    sortedMessages.filter { it.textContent.isNotBlank() }.forEach { message ->
        appendLine()
        // The role's wire name with its first letter upper-cased.
        append(message.role.wireName.replaceFirstChar(Char::uppercaseChar)).append(": ")
        // The trimEnd below drops the newline after the last message.
        appendLine(message.textContent)
    }
}.trimEnd()

/** Markdown: the title as a heading and one bold-role section per message that has text. */
fun Conversation.exportAsMarkdown(): String = buildString {
    appendLine("# $displayTitle")
    sortedMessages.filter { it.textContent.isNotBlank() }.forEach { message ->
        appendLine()
        appendLine("**${message.role.wireName.replaceFirstChar(Char::uppercaseChar)}**")
        appendLine()
        appendLine(message.textContent)
    }
}.trimEnd()

/**
 * Same static signature as the extension above; the JVM name keeps the two apart.
 */
@JvmName("exportConversationAsText")
fun exportAsText(conversation: Conversation): String = conversation.exportAsText()

@JvmName("exportConversationAsMarkdown")
fun exportAsMarkdown(conversation: Conversation): String = conversation.exportAsMarkdown()
