/*
 * Holds one chat message with its sender, text, date, direction and optional media details.
 */
package com.garlalin.agent.android.tools

data class ChannelMessage(
    val id: String,
    val senderName: String,
    val text: String,
    val date: String,
    val isOutgoing: Boolean,
    val hasMedia: Boolean,
    val mediaType: String? = null,
    val fileName: String? = null,
    val fileSize: Int? = null,
    val duration: Int? = null,
    val isVoice: Boolean = false
)
