package com.garlalin.agent.android.llm

/**
 * Per-provider cooldown tracking.
 */
interface CooldownTracker {
    /** Check if a provider is in cooldown. */
    fun isInCooldown(providerId: String): Boolean

    /** Set cooldown for a provider (duration in milliseconds). */
    fun setCooldown(providerId: String, durationMs: Long)

    /** Clear cooldown for a provider. */
    fun clearCooldown(providerId: String)
}
