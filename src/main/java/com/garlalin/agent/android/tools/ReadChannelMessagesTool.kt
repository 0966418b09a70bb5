/*
 * Implements an agent tool that reads Telegram chats, messages and media through a
 * ChannelReadService, either through a server-backed user session or through a bot channel
 * registered in ChannelRegistryStore. execute checks the action, requires a non-blank auth token
 * from the settings snapshot, picks a channel type, and then dispatches to one private helper per
 * action and channel. Each helper folds the service's Result into either plain text for the agent
 * or an error result carrying the failure message. Downloaded media is written into
 * outputDirectory, and top-level helpers handle escaping, query encoding, file-name cleanup and
 * size formatting.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistryStore
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.JsonObject

/**
 * channelRegistryStore may be null, in which case no bot channel can ever be resolved and only
 * telegram_user is usable.
 */
class ReadChannelMessagesTool(
    private val settingsStore: AppSettingsStore,
    private val outputDirectory: File,
    private val channelRegistryStore: ChannelRegistryStore? = null,
    private val service: ChannelReadService = OkHttpChannelReadService(),
) : AndroidAgentTool {

    /**
     * The enum lists and the default and maximum stated for limit describe to the agent what
     * execute enforces; change them together with the dispatch and clamping below.
     */
    override val definition = ToolDefinition(
        name = "read_channel_messages",
        description = "Read chats, messages, and media from connected Telegram channels, including server-backed telegram_user and registered telegram_bot history.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("list_chats", "read_messages", "download_media", "mark_read"),
                ),
                "channel_type" to ToolProperty(
                    type = "string",
                    description = "Channel type. If omitted, Android auto-detects connected Telegram channels and prefers telegram_user.",
                    enum = listOf("telegram_user", "telegram_bot"),
                ),
                "chat_id" to ToolProperty(
                    type = "string",
                    description = "Chat ID for read_messages, download_media, or mark_read.",
                ),
                "message_id" to ToolProperty(
                    type = "string",
                    description = "Message ID for download_media.",
                ),
                "limit" to ToolProperty(
                    type = "integer",
                    description = "Number of chats or messages to return, default 20, max 50.",
                ),
            ),
            required = listOf("action"),
        ),
    )

    /**
     * Checks run in a fixed order: action present, then auth token, then channel type, then
     * per-action arguments. Resolving the channel type may hit the network, so even an unknown
     * action costs a status request before it is rejected.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val action = arguments.string("action") ?: return toolError("action is required")
        val snapshot = settingsStore.snapshot()
        val authToken = snapshot.authToken?.takeIf { it.isNotBlank() }
            ?: return toolError("Not authenticated. Sign in first to use read_channel_messages.")
        val channelType = resolveChannelType(arguments, snapshot, authToken)
            ?: return toolError("No Telegram channel connected. Connect telegram_user or register a Telegram bot first.")
        val baseUrl = snapshot.resolvedBaseUrl()
        // A missing limit becomes 20, and out-of-range values are clamped rather than rejected: 0
        // becomes 1 and 80 becomes 50.
        val limit = (arguments.int("limit") ?: 20).coerceIn(1, 50)

        if (channelType == "telegram_user") {
            return when (action) {
                "mark_read" -> {
                    val chatId = arguments.string("chat_id")
                        ?: return toolError("chat_id is required for mark_read")
                    markRead(baseUrl, authToken, chatId)
                }
                "read_messages" -> {
                    val chatId = arguments.string("chat_id")
                        ?: return toolError("chat_id is required for read_messages")
                    readMessages(baseUrl, authToken, chatId, limit)
                }
                "list_chats" -> listChats(baseUrl, authToken, limit)
                "download_media" -> {
                    val chatId = arguments.string("chat_id")
                        ?: return toolError("chat_id is required for download_media")
                    val messageId = arguments.string("message_id")
                        ?: return toolError("message_id is required for download_media")
                    downloadMedia(baseUrl, authToken, chatId, messageId)
                }
                else -> toolError("Unknown action: $action. Use list_chats, read_messages, download_media, or mark_read.")
            }
        }

        // Bot channels need a registered channel id even when the type was passed explicitly,
        // because every bot call is addressed by that id.
        if (channelType == "telegram_bot") {
            val channelId = resolveTelegramBotChannelId()
                ?: return toolError("No Telegram bot channel registered. Add one in Settings → Systems → Channels.")
            return when (action) {
                "mark_read" -> toolSuccess("Telegram bots do not support marking chats as read.")
                "read_messages" -> {
                    val chatId = arguments.string("chat_id")
                        ?: return toolError("chat_id is required for read_messages")
                    readRegisteredBotMessages(baseUrl, authToken, channelId, chatId, limit)
                }
                "list_chats" -> listRegisteredBotChats(baseUrl, authToken, channelId, limit)
                "download_media" -> toolError("download_media is currently supported for telegram_user only.")
                else -> toolError("Unknown action: $action. Use list_chats, read_messages, or mark_read.")
            }
        }

        return toolError("No Telegram channel connected. Connect telegram_user or register a Telegram bot first.")
    }

    /**
     * Returns telegram_user, telegram_bot or null. With no channel_type it prefers a connected
     * user session and then an enabled bot. An explicit value outside the two known types matches
     * none of the branches and yields null.
     */
    private suspend fun resolveChannelType(
        arguments: JsonObject,
        snapshot: AppSettingsSnapshot,
        authToken: String,
    ): String? {
        val explicit = arguments.string("channel_type")
        if (explicit.isNullOrBlank() || explicit == "telegram_user") {
            // A failed status call is treated the same as "not connected" because getOrNull drops
            // the error.
            val status = service.getTelegramUserStatus(snapshot.resolvedBaseUrl(), authToken).getOrNull()
            if (status?.connected == true) return "telegram_user"
        }
        if ((explicit.isNullOrBlank() || explicit == "telegram_bot") && resolveTelegramBotChannelId() != null) {
            return "telegram_bot"
        }
        // An explicit telegram_bot request with no bot registered falls back to a connected user
        // session instead of failing.
        if (explicit == "telegram_bot") {
            val status = service.getTelegramUserStatus(snapshot.resolvedBaseUrl(), authToken).getOrNull()
            if (status?.connected == true) return "telegram_user"
        }
        return null
    }

    /**
     * Each line shows name, id and type, and an unread marker only when the count is positive, for
     * example "• Alice (id: 42, private) [3 unread]".
     */
    private suspend fun listChats(baseUrl: String, authToken: String, limit: Int): ToolResult =
        service.listTelegramUserChats(baseUrl, authToken, limit).fold(
            onSuccess = { chats ->
                if (chats.isEmpty()) return@fold toolSuccess("No chats found. Make sure the Telegram user channel is connected.")
                buildString {
                    appendLine("Found ${chats.size} chats:")
                    appendLine()
                    chats.forEach { chat ->
                        val unread = if (chat.unreadCount > 0) " [${chat.unreadCount} unread]" else ""
                        appendLine("• ${chat.name} (id: ${chat.id}, ${chat.type})$unread")
                    }
                }.trimEnd().let { toolSuccess(it) }
            },
            onFailure = { error ->
                toolError("Failed to list chats: ${error.message ?: error}")
            },
        )

    private suspend fun readMessages(baseUrl: String, authToken: String, chatId: String, limit: Int): ToolResult =
        service.readTelegramUserMessages(baseUrl, authToken, chatId, limit).fold(
            onSuccess = { messages ->
                if (messages.isEmpty()) return@fold toolSuccess("No messages in this chat.")
                buildString {
                    // The count is the size of the returned list, which can be smaller than the
                    // requested limit.
                    appendLine("Last ${messages.size} messages:")
                    appendLine()
                    messages.forEach { msg ->
                        val dir = if (msg.isOutgoing) "→" else "←"
                        append("$dir [${msg.date}] ${msg.senderName}: ${msg.text}")
                        // Media messages get a suffix carrying the message id, so the agent can
                        // pass that id to download_media.
                        if (msg.hasMedia) {
                            append(" ").append(formatMediaSuffix(msg))
                        }
                        appendLine()
                    }
                }.trimEnd().let { toolSuccess(it) }
            },
            onFailure = { error ->
                toolError("Failed to read messages: ${error.message ?: error}")
            },
        )

    /**
     * Chats come from the registered channel, so only chats that already exist for that channel
     * are listed.
     */
    private suspend fun listRegisteredBotChats(
        baseUrl: String,
        authToken: String,
        channelId: String,
        limit: Int,
    ): ToolResult = service.listRegisteredChannelChats(baseUrl, authToken, channelId, limit).fold(
        onSuccess = { chats ->
            if (chats.isEmpty()) return@fold toolSuccess("No known chats. The bot can only see chats where it has already received messages.")
            buildString {
                appendLine("Known chats (${chats.size}):")
                appendLine()
                chats.forEach { chat ->
                    appendLine("• ${chat.name} (id: ${chat.id}, type: ${chat.type})")
                }
            }.trimEnd().let { toolSuccess(it) }
        },
        onFailure = { error ->
            toolError("Failed to list Telegram bot chats: ${error.message ?: error}")
        },
    )

    private suspend fun readRegisteredBotMessages(
        baseUrl: String,
        authToken: String,
        channelId: String,
        chatId: String,
        limit: Int,
    ): ToolResult = service.readRegisteredChannelMessages(baseUrl, authToken, channelId, chatId, limit).fold(
        onSuccess = { messages ->
            if (messages.isEmpty()) return@fold toolSuccess("No recent messages in this chat.")
            buildString {
                appendLine("Last ${messages.size} messages:")
                appendLine()
                messages.forEach { msg ->
                    val dir = if (msg.isOutgoing) "→" else "←"
                    // Unlike the user path, bot messages get no media suffix, consistent with
                    // download_media being rejected for bots.
                    appendLine("$dir [${msg.date}] ${msg.senderName}: ${msg.text}")
                }
            }.trimEnd().let { toolSuccess(it) }
        },
        onFailure = { error ->
            toolError("Failed to read Telegram bot messages: ${error.message ?: error}")
        },
    )

    private suspend fun markRead(baseUrl: String, authToken: String, chatId: String): ToolResult =
        service.markTelegramUserChatRead(baseUrl, authToken, chatId).fold(
            onSuccess = { toolSuccess("Chat $chatId marked as read.") },
            onFailure = { error ->
                toolError("Failed to mark chat as read: ${error.message ?: error}")
            },
        )

    /**
     * Creates outputDirectory if needed, then writes the bytes under a cleaned file name; a file
     * with the same name is overwritten. Images are returned inline through images, and all other
     * types are returned as a file attachment whose size is read back from disk.
     */
    private suspend fun downloadMedia(baseUrl: String, authToken: String, chatId: String, messageId: String): ToolResult =
        service.downloadTelegramUserMedia(baseUrl, authToken, chatId, messageId).fold(
            onSuccess = { media ->
                outputDirectory.mkdirs()
                val outputFile = File(outputDirectory, safeFileName(media.fileName))
                outputFile.writeBytes(media.bytes)
                if (media.mimeType.startsWith("image/")) {
                    ToolResult(
                        content = "Downloaded image: ${outputFile.name} (${formatFileSize(media.bytes.size)})",
                        isError = false,
                        images = listOf(media.bytes),
                    )
                } else {
                    ToolResult(
                        content = "Downloaded: ${outputFile.name} (${formatFileSize(media.bytes.size)}, ${media.mimeType})\nSaved to: ${outputFile.path}",
                        isError = false,
                        files = listOf(
                            FileAttachment(
                                name = outputFile.name,
                                path = outputFile.path,
                                size = outputFile.length(),
                            ),
                        ),
                    )
                }
            },
            onFailure = { error ->
                toolError("Failed to download media: ${error.message ?: error}")
            },
        )

    /**
     * Voice messages show only duration and id, defaulting to 0 seconds, for example "🎤[voice 0s
     * msgId:7]". Other media list whichever optional fields are present, for example "📎[document
     * a.pdf 2 KB msgId:9]".
     */
    private fun formatMediaSuffix(message: ChannelMessage): String =
        if (message.isVoice) {
            "🎤[voice ${message.duration ?: 0}s msgId:${message.id}]"
        } else {
            buildString {
                append("📎[")
                append(message.mediaType ?: "file")
                message.fileName?.let { append(" ").append(it) }
                message.fileSize?.let { append(" ").append(formatFileSize(it)) }
                message.duration?.let { append(" ").append("${it}s") }
                append(" msgId:${message.id}]")
            }
        }

    private fun AppSettingsSnapshot.resolvedBaseUrl(): String {
        val custom = customServerUrl?.trim().orEmpty()
        if (custom.isNotEmpty()) return custom.removeSuffix("/")
        return "https://${selectedRegion}.agent-server.example"
    }

    /**
     * Picks the first enabled config of type TELEGRAM in the order listConfigs returns them.
     * Disabled configs are ignored, and a null store yields null.
     */
    private fun resolveTelegramBotChannelId(): String? =
        channelRegistryStore
            ?.listConfigs()
            ?.firstOrNull { it.type == AndroidChannelType.TELEGRAM && it.isEnabled }
            ?.id
}

/**
 * Backslashes are escaped first, so the backslashes added for quotes and newlines are not doubled
 * afterwards. For example, a"b becomes a\"b.
 */
internal fun escapeJson(value: String): String =
    value.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

/**
 * URLEncoder produces form encoding, where a space becomes "+", so that is rewritten to "%20". A
 * literal plus is already encoded as "%2B" and is left alone, so "a b+c" becomes "a%20b%2Bc".
 */
internal fun String.encodeQuery(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8.toString()).replace("+", "%20")

/**
 * Replaces each character from the set \ / : * ? " < > | with an underscore, for example
 * "a/b:c.jpg" becomes "a_b_c.jpg". All other characters are kept.
 */
internal fun safeFileName(value: String): String =
    value.replace(Regex("[\\\\/:*?\"<>|]"), "_")

/**
 * The KB branch uses integer division, so 1536 gives "1 KB". Sizes of at least 1 MiB get one
 * decimal place, so 3145728 gives "3.0 MB".
 */
internal fun formatFileSize(bytes: Int): String =
    when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes.toDouble() / 1024.0 / 1024.0)
    }
