/*
 * Polls a server inbox once and hands each pending channel message to the agent runtime, in a
 * conversation kept per channel and sender. pollOnce keeps only enabled auto-connect configs and
 * needs a non-blank auth token. It resolves the base URL from settings and takes the device id
 * from the registry before fetching. Each accepted message goes through
 * findOrCreateChannelConversation and then runtime.sendMessage.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.runtime.resolveBaseUrl
import com.garlalin.agent.android.state.AndroidChannelConfig
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.ChannelRegistryStore

class ChannelInboxSyncService(
    private val settingsStore: AppSettingsStore,
    private val channelRegistryStore: ChannelRegistryStore,
    private val repository: ConversationRepository,
    private val runtime: AgentRuntimeContract,
    private val authTokenProvider: suspend () -> String?,
    private val inboxService: ChannelInboxService = OkHttpChannelInboxService()
) {
    suspend fun pollOnce(): Result<Int> {
        val channelsById = channelRegistryStore.listConfigs()
            .filter { it.isEnabled && it.autoConnect }
            .associateBy { it.id }
        // With no eligible channel nothing is fetched, and the poll reports zero rather than
        // failing.
        if (channelsById.isEmpty()) return Result.success(0)
        // A missing or blank token is likewise treated as nothing to do, not as an error.
        val authToken = authTokenProvider()?.takeIf { it.isNotBlank() } ?: return Result.success(0)
        val settings = settingsStore.snapshot()
        val baseUrl = resolveBaseUrl(settings.selectedRegion, settings.customServerUrl)
        val deviceId = channelRegistryStore.snapshot().deviceId
        // A fetch failure ends the whole poll and returns that failure as it came.
        val messages = inboxService
            .fetchPendingMessages(baseUrl = baseUrl, authToken = authToken, deviceId = deviceId)
            .getOrElse { return Result.failure(it) }

        var processed = 0
        messages.forEach { message ->
            val config = channelsById[message.channelId] ?: return@forEach
            val input = message.toAgentInput()
            if (input.isBlank() || message.senderId.isBlank()) return@forEach
            val conversation = findOrCreateChannelConversation(config, message)
            runtime.sendMessage(conversation.id, input)
            processed++
        }
        return Result.success(processed)
    }

    private suspend fun findOrCreateChannelConversation(
        config: AndroidChannelConfig,
        message: PendingChannelMessage
    ): Conversation {
        // Falls back to the sender id when the name is null or blank, so name "" and id "42" give
        // "Channel: 42".
        val title = "Channel: ${message.senderName?.takeIf(String::isNotBlank) ?: message.senderId}"
        // Matching on config id plus sender id keeps one conversation per sender per channel, and
        // the first match wins.
        val existing = repository.snapshotConversations().firstOrNull {
            it.channelConfigId == config.id && it.channelSenderId == message.senderId
        }
        if (existing != null) {
            // Only titles generated from the sender are refreshed; user-chosen titles are kept.
            if (existing.title != title && existing.title.startsWith("Channel:")) {
                val renamed = existing.copy(title = title)
                repository.upsertConversation(renamed)
                return renamed
            }
            return existing
        }
        return repository.createConversation(
            Conversation(
                title = title,
                channelConfigId = config.id,
                channelSenderId = message.senderId
            )
        )
    }

    /**
     * Trims both parts and drops blank ones, so subject " Hi " with text "ok" gives "Subject:
     * Hi\n\nok". When both are blank it returns an empty string, which pollOnce skips.
     */
    private fun PendingChannelMessage.toAgentInput(): String {
        val body = text.trim()
        val safeSubject = subject?.trim().orEmpty()
        return when {
            safeSubject.isNotBlank() && body.isNotBlank() -> "Subject: $safeSubject\n\n$body"
            body.isNotBlank() -> body
            safeSubject.isNotBlank() -> "Subject: $safeSubject"
            else -> ""
        }
    }
}
