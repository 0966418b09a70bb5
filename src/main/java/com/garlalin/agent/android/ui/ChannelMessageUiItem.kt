/*
 * One channel message; toChannelConversationMessage turns it into a conversation message.
 */
package com.garlalin.agent.android.ui

data class ChannelMessageUiItem(
    val id: String,
    val senderName: String,
    val summary: String,
    val date: String,
    val isOutgoing: Boolean,
)
