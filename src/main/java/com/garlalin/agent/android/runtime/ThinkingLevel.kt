package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * Controls how much "thinking" the AI does before responding.
 * On Android: maps to provider-specific thinking/reasoning parameters.
 */

@Serializable
enum class ThinkingLevel(val displayName: String) {
    /**
     * OFF makes both provider mappings return null, so no thinking parameters are sent.
     */
    OFF("Off"),
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    XHIGH("Extra High")
}
