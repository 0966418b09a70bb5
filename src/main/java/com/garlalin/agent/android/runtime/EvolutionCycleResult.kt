package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * EvolutionCycleResult - Result of an evolution cycle
 * Contains the suggested improvements and settings from a self-evolution cycle
 */
@Serializable
data class EvolutionCycleResult(
    val version: Int,
    val timestampMs: Long = System.currentTimeMillis(),
    val improvements: List<String> = emptyList(),
    val promptDelta: String? = null,
    val toolPreferences: Map<String, Boolean> = emptyMap(),
    val suggestedThinkingLevel: String? = null,
    val score: Double = 0.0
)
