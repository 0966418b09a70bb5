package com.garlalin.agent.android.tools

/**
 * A message a channel (Telegram, email ...) delivered to the server for this device, waiting to be
 * turned into a conversation turn. createdAt is the server's timestamp text.
 */
data class PendingChannelMessage(
    val id: String,
    val channelId: String,
    val senderId: String,
    val senderName: String? = null,
    val text: String,
    val subject: String? = null,
    val createdAt: String? = null,
)
