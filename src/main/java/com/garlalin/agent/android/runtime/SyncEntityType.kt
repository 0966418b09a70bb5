/*
 * Serializable set of entity kinds a SyncDelta targets; constants serialize by name, so renaming
 * one changes encoded data.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
enum class SyncEntityType {
    CONVERSATION,
    MESSAGE,
    SETTINGS,
    SCRIPTED_TOOL,
    MEMORY,
    MCP_CONFIG,
    CHANNEL_CONFIG,
    PROACTIVE_TOOL_CONFIG,
    WORKFLOW,
    SCHEDULED_TASK,
    KNOWLEDGE_BASE,
    EVOLUTION
}
