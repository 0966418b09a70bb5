/*
 * Immutable settings record whose defaults leave it disabled, with a 24-hour interval, a limit of
 * 10, and every automatic option on.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, any field missing from decoded input falls back to its default
 * below.
 */
@Serializable
data class EvolutionConfig(
    val enabled: Boolean = false,
    val cycleIntervalHours: Int = 24,
    val maxConversationsPerCycle: Int = 10,
    val autoApplyImprovements: Boolean = true,
    val autoTunePrompt: Boolean = true,
    val autoTunePersona: Boolean = true,
    val autoCreateTools: Boolean = true
)
