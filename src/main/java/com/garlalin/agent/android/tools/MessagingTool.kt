/*
 * Routes a send_message tool call to a delivery path chosen by the platform argument. SMS and
 * WhatsApp can open a link through the intent launcher, Telegram can call the bot service
 * directly, and configured channels are dispatched through the server. Configured channels come
 * from the optional channel registry. Server dispatch needs a base URL and auth token from the
 * optional settings store, so without those stores those paths return an error or fall through.
 * Result failures from the services become toolError messages.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.runtime.resolveBaseUrl
import com.garlalin.agent.android.state.AndroidChannelConfig
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistryStore
import kotlinx.serialization.json.JsonObject

/**
 * Only the launcher and Telegram service are mandatory; the dispatch service defaults to
 * OkHttpChannelDispatchService.
 */
class MessagingTool(
    private val launcher: IntentLauncher,
    private val telegramBotService: TelegramBotService,
    private val settingsStore: AppSettingsStore? = null,
    private val channelRegistryStore: ChannelRegistryStore? = null,
    private val channelDispatchService: ChannelDispatchService = OkHttpChannelDispatchService(),
) : AndroidAgentTool {
    /**
     * The schema requires only platform and message; recipient and the Telegram-only fields are
     * checked per platform after dispatch.
     */
    override val definition = ToolDefinition(
        name = "send_message",
        description = "Send messages through SMS, Telegram, WhatsApp, Discord, Slack, or email-backed configured channels.",
        parameters = ToolParameters(
            properties = mapOf(
                "platform" to ToolProperty(type = "string", description = "Platform to send through", enum = listOf("sms", "telegram", "whatsapp", "discord", "slack", "email")),
                "recipient" to ToolProperty(type = "string", description = "Phone number, chat_id, channel ID, or email recipient depending on platform"),
                "message" to ToolProperty(type = "string", description = "Message text"),
                "bot_token" to ToolProperty(type = "string", description = "Telegram bot token. Optional if a Telegram channel is configured in Settings."),
                "channel" to ToolProperty(type = "string", description = "Optional configured channel name or id to use for Telegram, WhatsApp, Discord, Slack, or Email."),
                "inline_keyboard" to ToolProperty(type = "string", description = "Telegram inline keyboard JSON"),
                "reaction_emoji" to ToolProperty(type = "string", description = "Telegram reaction emoji"),
                "message_id" to ToolProperty(type = "string", description = "Telegram message ID for reactions"),
                "thread_id" to ToolProperty(type = "string", description = "Telegram thread/topic ID"),
            ),
            required = listOf("platform", "message"),
        ),
    )

    /**
     * A missing platform or message fails before any dispatch, and an unrecognised platform string
     * is echoed back in the error.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val platform = arguments.string("platform") ?: return toolError("Missing platform")
        val message = arguments.string("message") ?: return toolError("Missing message")

        return when (platform) {
            "sms" -> sendSms(arguments, message)
            "telegram" -> sendTelegram(arguments, message)
            "whatsapp" -> sendWhatsApp(arguments, message)
            "discord" -> sendViaConfiguredChannel(AndroidChannelType.DISCORD, arguments, message)
            "slack" -> sendViaConfiguredChannel(AndroidChannelType.SLACK, arguments, message)
            "email" -> sendViaConfiguredChannel(AndroidChannelType.EMAIL, arguments, message)
            else -> toolError("Unknown platform: $platform")
        }
    }

    private fun sendSms(arguments: JsonObject, message: String): ToolResult {
        val recipient = arguments.string("recipient") ?: return toolError("Missing recipient phone number for SMS")
        val uri = "sms:${encode(recipient)}?body=${encode(message)}"
        // Success means only that the launcher accepted the URI; the reply says the app is
        // opening, not that anything was sent.
        return if (launcher.open(uri)) {
            toolSuccess("Opening SMS to $recipient with message...")
        } else {
            toolError("Failed to open SMS app for $recipient")
        }
    }

    private suspend fun sendTelegram(arguments: JsonObject, message: String): ToolResult {
        val channel = resolveConfiguredChannel(AndroidChannelType.TELEGRAM, arguments.string("channel"))
        val explicitBotToken = arguments.string("bot_token")?.takeIf { it.isNotBlank() }
        val configuredBotToken = channel?.credentials?.get("bot_token")?.takeIf { it.isNotBlank() }
        // takeIf turns blank tokens into null, so an empty bot_token argument falls back to the
        // channel's token.
        val botToken = explicitBotToken ?: configuredBotToken
        // A recipient argument wins even when blank, so "" is not replaced by the channel's
        // chat_id and later branches reject it.
        val recipient = arguments.string("recipient") ?: channel?.credentials?.get("chat_id")

        val reactionEmoji = arguments.string("reaction_emoji")
        val messageId = arguments.string("message_id")
        // Order: reaction, explicit token, configured channel, signed-in account relay, stored bot token.
        val result = when {
            // Both emoji and message_id must be non-blank; with only one, the call falls through
            // and sends the message text instead.
            !reactionEmoji.isNullOrBlank() && !messageId.isNullOrBlank() -> {
                val token = botToken ?: return toolError("Telegram reaction requires a bot token or a configured Telegram bot channel.")
                val chatId = recipient?.takeIf { it.isNotBlank() } ?: return toolError("Missing recipient (Telegram chat_id).")
                telegramBotService.setReaction(
                    token = token,
                    chatId = chatId,
                    messageId = messageId,
                    emoji = reactionEmoji,
                )
            }
            // An explicit token bypasses any configured channel.
            explicitBotToken != null -> {
                val chatId = recipient?.takeIf { it.isNotBlank() } ?: return toolError("Missing recipient (Telegram chat_id).")
                telegramBotService.sendMessage(
                    token = explicitBotToken,
                    chatId = chatId,
                    message = message,
                    inlineKeyboardJson = arguments.string("inline_keyboard"),
                    threadId = arguments.string("thread_id"),
                )
            }
            // A resolved channel without an explicit token is dispatched through the server rather
            // than using the channel's own bot_token.
            channel != null -> {
                // Returns directly because sendViaConfiguredChannel already yields a ToolResult,
                // not a Result to fold.
                return sendViaConfiguredChannel(AndroidChannelType.TELEGRAM, arguments, message, fallbackChannel = channel)
            }
            else -> {
                val serverContext = resolveServerContext()
                // The relay runs only when signed in with a non-blank recipient; otherwise control
                // continues to the token check below.
                if (serverContext != null && !recipient.isNullOrBlank()) {
                    channelDispatchService.sendTelegramUserMessage(
                        baseUrl = serverContext.first,
                        authToken = serverContext.second,
                        chatId = recipient,
                        message = message,
                    ).fold(
                        onSuccess = { return toolSuccess("$it (Telegram account)") },
                        onFailure = { return toolError(it.message ?: "Failed to send Telegram message") },
                    )
                }
                val token = botToken ?: return toolError("Telegram bot token not configured. Pass bot_token, configure a Telegram channel, or sign in to use Telegram account relay.")
                val chatId = recipient?.takeIf { it.isNotBlank() } ?: return toolError("Missing recipient (Telegram chat_id).")
                telegramBotService.sendMessage(
                    token = token,
                    chatId = chatId,
                    message = message,
                    inlineKeyboardJson = arguments.string("inline_keyboard"),
                    threadId = arguments.string("thread_id"),
                )
            }
        }

        // Reaction and bot-send results share this mapping; an exception with a null message gets
        // the generic text.
        return result.fold(
            onSuccess = { response -> toolSuccess(response) },
            onFailure = { error -> toolError(error.message ?: "Failed to send Telegram message") },
        )
    }

    private suspend fun sendWhatsApp(arguments: JsonObject, message: String): ToolResult {
        // A configured WhatsApp channel takes priority; the wa.me link is used only when none
        // resolves.
        resolveConfiguredChannel(AndroidChannelType.WHATSAPP, arguments.string("channel"))?.let {
            return sendViaConfiguredChannel(AndroidChannelType.WHATSAPP, arguments, message, fallbackChannel = it)
        }
        val recipient = arguments.string("recipient") ?: return toolError("Missing recipient phone number for WhatsApp")
        // Keeps digits only, so "+1 (555) 010-0000" becomes "15550100000"; a recipient with no
        // digits leaves an empty path.
        val cleanPhone = recipient.filter(Char::isDigit)
        val uri = "https://wa.me/$cleanPhone?text=${encode(message)}"
        return if (launcher.open(uri)) {
            toolSuccess("Opening WhatsApp to $recipient...")
        } else {
            toolError("Failed to open WhatsApp for $recipient")
        }
    }

    private suspend fun sendViaConfiguredChannel(
        type: AndroidChannelType,
        arguments: JsonObject,
        message: String,
        fallbackChannel: AndroidChannelConfig? = null,
    ): ToolResult {
        // A channel the caller already resolved skips a second registry lookup.
        val channel = fallbackChannel ?: resolveConfiguredChannel(type, arguments.string("channel"))
            ?: return toolError("No configured ${type.displayName} channel found. Add one in Settings → Systems → Channels.")
        // The recipient is forwarded as-is and may be null.
        val serverContext = resolveServerContext() ?: return toolError("Sign in first to use configured channels.")
        val result = channelDispatchService.sendMessage(
            baseUrl = serverContext.first,
            authToken = serverContext.second,
            channelId = channel.id,
            message = message,
            recipientId = arguments.string("recipient"),
        )
        return result.fold(
            onSuccess = { response -> toolSuccess(response + " (" + channel.name + ")") },
            onFailure = { error -> toolError(error.message ?: "Failed to send via ${channel.name}.") },
        )
    }

    private fun resolveConfiguredChannel(
        type: AndroidChannelType,
        requestedChannel: String?,
    ): AndroidChannelConfig? {
        val store = channelRegistryStore ?: return null
        val channels = store.listConfigs().filter { it.type == type }
        val requested = requestedChannel?.trim().orEmpty()
        // A non-blank request must match an id exactly or a name ignoring case; no match returns
        // null rather than the first channel.
        if (requested.isNotBlank()) {
            return channels.firstOrNull { it.id == requested || it.name.equals(requested, ignoreCase = true) }
        }
        // A null or blank request picks the first channel of this type in listConfigs order, or
        // null if there is none.
        return channels.firstOrNull()
    }

    private fun resolveServerContext(): Pair<String, String>? {
        val snapshot = settingsStore?.snapshot() ?: return null
        val authToken = snapshot.authToken
        // A blank or missing token means not signed in, which disables server dispatch and relay.
        if (authToken.isNullOrBlank()) {
            return null
        }
        val baseUrl = resolveBaseUrl(snapshot.selectedRegion, snapshot.customServerUrl)
        return baseUrl to authToken
    }
}
