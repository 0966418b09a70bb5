package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * 智能体身份(展示名 + emoji)。
 */
@Serializable
data class AgentIdentity(
    val displayName: String,
    val emoji: String,
    val responsePrefix: String? = null,
)
