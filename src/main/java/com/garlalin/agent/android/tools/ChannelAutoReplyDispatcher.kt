/*
 * Sends the last assistant reply of a conversation back to the channel sender it came from, either
 * through a registered channel or directly to a Telegram chat. When a check fails (no channel or
 * sender id, blank reply, blank token, relay auto-reply off, or unknown or disabled channel), it
 * returns success with null instead of failing. So a Result failure here comes only from the
 * dispatch service.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.state.ChannelRegistryStore
import com.garlalin.agent.android.state.TelegramRelaySettings

class ChannelAutoReplyDispatcher(
    private val channelRegistryStore: ChannelRegistryStore,
    private val baseUrlProvider: () -> String,
    private val authTokenProvider: suspend () -> String?,
    private val channelDispatchService: ChannelDispatchService = OkHttpChannelDispatchService(),
    private val relaySettingsProvider: () -> TelegramRelaySettings = { TelegramRelaySettings() },
) {
    suspend fun dispatchAssistantMessages(
        conversation: Conversation,
        generatedMessages: List<Message>,
    ): Result<String?> {
        // Conversations with a missing or blank channel id or sender id get no reply.
        val channelId = conversation.channelConfigId?.takeIf { it.isNotBlank() } ?: return Result.success(null)
        val recipientId = conversation.channelSenderId?.takeIf { it.isNotBlank() } ?: return Result.success(null)
        // Only the last ASSISTANT message counts: [assistant "Hi", assistant "  Done "] yields
        // "Done". A null textContent becomes an empty string, which means nothing is sent.
        val replyText = generatedMessages.lastOrNull { it.role == MessageRole.ASSISTANT }
            ?.textContent
            ?.trim()
            .orEmpty()
        if (replyText.isBlank()) return Result.success(null)
        // The suspending token provider is called only after a non-blank reply is found. A null
        // token counts as blank.
        val token = authTokenProvider().orEmpty()
        if (token.isBlank()) return Result.success(null)
        // The Telegram user relay is not a registered channel; it replies directly to the sender's chat.
        if (channelId == "__telegram_user_relay__") {
            if (!relaySettingsProvider().autoReplyEnabled) return Result.success(null)
            return channelDispatchService.sendTelegramUserMessage(
                baseUrl = baseUrlProvider(),
                authToken = token,
                chatId = recipientId,
                message = replyText,
            )
        }
        // An unknown or disabled channel id is skipped without error.
        val channel = channelRegistryStore.getConfig(channelId)?.takeIf { it.isEnabled }
            ?: return Result.success(null)
        return channelDispatchService.sendMessage(
            baseUrl = baseUrlProvider(),
            authToken = token,
            channelId = channel.id,
            message = replyText,
            recipientId = recipientId,
        )
    }
}
