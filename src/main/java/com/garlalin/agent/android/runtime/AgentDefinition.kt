package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * Agent definition — user-facing spec for one agent instance.
 */
@Serializable
data class AgentDefinition(
    val id: String,
    val name: String,
    val emoji: String,
    val systemPrompt: String? = null,
    val model: AgentModelConfig? = null,
    val skills: List<String> = emptyList(),
    val tools: AgentToolPolicy? = null,
    val identity: AgentIdentity? = null,
    /** Whether this is the default agent */
    var isDefault: Boolean = false
)
