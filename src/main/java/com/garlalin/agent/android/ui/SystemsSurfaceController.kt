/*
 * Converts mesh runtime, pairing, channel chat, channel message and channel config models into the
 * UI item types the screens display. Each one is a pure extension function with no shared state.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.mesh.MeshConnectionState
import com.garlalin.agent.android.mesh.MeshPairingInitResult
import com.garlalin.agent.android.mesh.MeshPeerInfo
import com.garlalin.agent.android.mesh.MeshRuntimeSnapshot
import com.garlalin.agent.android.state.AndroidChannelConfig
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.tools.ChannelChat
import com.garlalin.agent.android.tools.ChannelMessage

/**
 * Peers are sorted online first, then by lower-cased device name, so an online "zeta" comes before
 * an offline "Alpha". A peer with no tool entry gets a count of 0, and a passed-in errorMessage
 * takes precedence over the snapshot's own error.
 */
internal fun MeshRuntimeSnapshot.toUi(
    pendingPairing: MeshPairingUiState?,
    statusMessage: String?,
    errorMessage: String?,
    isBusy: Boolean,
): MeshSurfaceState {
    return MeshSurfaceState(
        isBusy = isBusy,
        isPaired = isPaired,
        connectionState = connectionState.toUiLabel(),
        remoteToolCount = peerToolInfos.values.sumOf { tools -> tools.size },
        peers = peers.values
            .sortedWith(compareByDescending<MeshPeerInfo> { it.isOnline }.thenBy { it.deviceName.lowercase() })
            .map { peer ->
                MeshPeerUiItem(
                    deviceId = peer.deviceId,
                    deviceName = peer.deviceName,
                    deviceType = peer.deviceType.name,
                    isOnline = peer.isOnline,
                    remoteToolCount = peerToolInfos[peer.deviceId]?.size ?: 0,
                    lastSeenAt = peer.lastSeenAt,
                )
            },
        pendingPairing = pendingPairing,
        statusMessage = statusMessage,
        errorMessage = errorMessage ?: error,
    )
}

internal fun MeshPairingInitResult.toUi(): MeshPairingUiState {
    return MeshPairingUiState(
        pairingId = pairingId,
        pairingCode = pairingCode,
        qrString = qrString,
    )
}

internal fun ChannelChat.toUi(): ChannelChatUiItem {
    return ChannelChatUiItem(
        id = id,
        name = name,
        type = type,
        unreadCount = unreadCount,
    )
}

internal fun ChannelMessage.toUi(): ChannelMessageUiItem {
    // Blank text becomes a placeholder and media adds a suffix, so empty text with media of
    // unknown type gives "(no text) • media".
    val preview = buildString {
        append(text.ifBlank { "(no text)" })
        if (hasMedia) {
            append(" • ")
            append(mediaType ?: "media")
        }
    }

    return ChannelMessageUiItem(
        id = id,
        senderName = senderName,
        summary = preview,
        date = date,
        isOutgoing = isOutgoing,
    )
}

/**
 * Each channel type's summary shows one credential when it is non-blank and otherwise falls back
 * to a fixed phrase. For example, a Telegram chat_id of "123" gives "Default chat: 123", while a
 * blank or absent one gives "Bot token configured".
 */
internal fun AndroidChannelConfig.toUi(): ConfiguredChannelUiItem {
    return ConfiguredChannelUiItem(
        id = id,
        name = name,
        type = type.displayName,
        summary = when (type) {
            AndroidChannelType.TELEGRAM -> credentials["chat_id"]
                ?.takeIf { it.isNotBlank() }
                ?.let { "Default chat: $it" }
                ?: "Bot token configured"
            AndroidChannelType.SLACK -> buildString {
                append("Bot token")
                if (credentials["app_token"]?.isNotBlank() == true) append(" + app token")
            }
            AndroidChannelType.DISCORD -> "Bot token configured"
            AndroidChannelType.WHATSAPP -> credentials["phone_number_id"]
                ?.takeIf { it.isNotBlank() }
                ?.let { "Phone ID: $it" }
                ?: "Access token configured"
            AndroidChannelType.EMAIL -> credentials["email"]
                ?.takeIf { it.isNotBlank() }
                ?: "IMAP/SMTP configured"
        },
        status = if (isEnabled) "Active" else "Disabled",
    )
}

/**
 * Lower-cases the constant name and then upper-cases only its first character, keeping any
 * underscores, so a constant named CONNECTED would become "Connected".
 */
private fun MeshConnectionState.toUiLabel(): String {
    return name.lowercase().replaceFirstChar(Char::uppercaseChar)
}
