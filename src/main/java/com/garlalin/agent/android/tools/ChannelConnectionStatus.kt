package com.garlalin.agent.android.tools

/**
 * Reports whether a channel is connected, with an optional display name.
 */
data class ChannelConnectionStatus(
    val connected: Boolean,
    val displayName: String? = null,
)
