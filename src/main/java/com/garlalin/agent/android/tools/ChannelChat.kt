package com.garlalin.agent.android.tools

/**
 * Holds one chat's id, name, type and unread message count.
 */
data class ChannelChat(
    val id: String,
    val name: String,
    val type: String,
    val unreadCount: Int,
)
