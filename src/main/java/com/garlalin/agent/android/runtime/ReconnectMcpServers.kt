/*
 * Reconnects persisted MCP servers, discarding any exception the reconnect throws.
 */
package com.garlalin.agent.android.runtime

internal suspend fun reconnectMcpServers() {
    runCatching {
        AppEnvironment.mcpManagerBacking.reconnectPersistedServers()
    }
}
