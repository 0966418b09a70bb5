/*
 * Immutable channel connect request holding a type, a name and string credentials by key.
 */
package com.garlalin.agent.android.ui.settings

data class ChannelConnectRequest(
    val type: String,
    val name: String,
    val credentials: Map<String, String>
)
