package com.garlalin.agent.android.core.config

/**
 * One configured provider. A null baseUrl means no endpoint is set; the flags default to tool
 * calls and streaming on, vision off.
 */
data class ProviderConfig(
    val id: String,
    val type: LlmProviderType,
    val displayName: String,
    val baseUrl: String? = null,
    val model: String,
    val isActive: Boolean = false,
    val maxContextTokens: Int = 128000,
    val supportsToolCalls: Boolean = true,
    val supportsStreaming: Boolean = true,
    val supportsVision: Boolean = false,
    val apiFormat: ApiFormat = ApiFormat.OPEN_AI_CHAT
)
