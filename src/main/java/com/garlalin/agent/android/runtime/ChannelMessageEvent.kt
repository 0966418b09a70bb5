/*
 * Carries one message's text and sender id and name, with its channel configuration id and type.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.AndroidChannelType

data class ChannelMessageEvent(
    val channelConfigId: String,
    val channelType: AndroidChannelType,
    val senderId: String,
    val senderName: String,
    val text: String,
)
