/*
 * Immutable display data for one channel, with its connection flag and status text.
 */
package com.garlalin.agent.android.ui.settings

data class ChannelUiItem(
    val id: String,
    val type: String,
    val name: String,
    val isConnected: Boolean,
    val statusText: String
)
