/*
 * One chat in a channel's chat list, with its unread count.
 */
package com.garlalin.agent.android.ui

data class ChannelChatUiItem(
    val id: String,
    val name: String,
    val type: String,
    val unreadCount: Int,
)
