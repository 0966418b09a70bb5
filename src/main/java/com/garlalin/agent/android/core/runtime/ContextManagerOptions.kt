package com.garlalin.agent.android.core.runtime

/**
 * Configuration options for context management.
 */
data class ContextManagerOptions(
    val maxContextTokens: Int = 128_000,
    val reservedForResponse: Int = 4096,
    val compactionThreshold: Double = 0.85
)
