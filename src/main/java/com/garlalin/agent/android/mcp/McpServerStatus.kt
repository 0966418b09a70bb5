/*
 * Server connection states, each paired with a lowercase wireName string.
 */
package com.garlalin.agent.android.mcp

enum class McpServerStatus(
    val wireName: String,
) {
    DISCONNECTED("disconnected"),
    CONNECTING("connecting"),
    CONNECTED("connected"),
    ERROR("error"),
}
