package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Prefixed onto relay message ids so imported relay messages stay apart from other message ids.
 */
private const val RELAY_IMPORTED_MESSAGE_PREFIX = "__telegram_relay_message__:"

/**
 * Tried in this order; the first formatter that parses the trimmed date wins.
 */
private val relayDateTimeFormatters = listOf(
    DateTimeFormatter.ISO_INSTANT,
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
)

internal fun activeProvider(state: AppRootUiState): ProviderConfig? {
    return state.settings.providers.firstOrNull { it.id == state.settings.activeProviderId }
}

internal fun ChannelMessageUiItem.toChannelConversationMessage(
    chatId: String,
    index: Int,
): Message {
    return Message(
        id = "$RELAY_IMPORTED_MESSAGE_PREFIX$chatId:$id:${if (isOutgoing) "out" else "in"}",
        role = if (isOutgoing) {
            MessageRole.ASSISTANT
        } else {
            MessageRole.USER
        },
        createdAt = parseRelayMessageInstant(
            raw = date,
            index = index,
        ),
        content = listOf(MessageContentBlock.Text(summary)),
    )
}

private fun parseRelayMessageInstant(
    raw: String,
    index: Int,
): Instant {
    val cleaned = raw.trim()
    relayDateTimeFormatters.forEach { formatter ->
        runCatching {
            // ISO_INSTANT text carries its own offset; the other patterns have none and are read
            // as UTC.
            return if (formatter == DateTimeFormatter.ISO_INSTANT) {
                Instant.parse(cleaned)
            } else {
                LocalDateTime.parse(cleaned, formatter).toInstant(ZoneOffset.UTC)
            }
        }
    }
    // Unparseable dates fall back to now plus index seconds, so index 0, 1, 2 keep list order.
    return Instant.now().plusSeconds(index.toLong())
}
