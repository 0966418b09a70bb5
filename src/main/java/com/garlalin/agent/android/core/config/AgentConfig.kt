/*
 * Holds the agent's persona, user-addressing, generation and feature-toggle settings as one
 * immutable value. Changes are made by copying with the fields to replace.
 */
package com.garlalin.agent.android.core.config

/**
 * Every property has a default, so AgentConfig() is a complete configuration and callers name only
 * the fields they override.
 */
data class AgentConfig(
    val configVersion: Int = 1,
    val systemPrompt: String = "",
    val personaName: String = "Spectrion",
    val maxToolIterations: Int = 20,
    val enableMemory: Boolean = true,
    val enableSkills: Boolean = true,
    val temperature: Double = 0.7,
    val maxResponseTokens: Int = 4096,
    val personaGender: String = "neutral",
    val personaAge: String = "ageless",
    val personaStyle: String = "friendly",
    val personaRole: String = "assistant",
    val personalityLevel: PersonalityLevel = PersonalityLevel.HUMAN,
    val userName: String = "",
    val userFormality: String = "informal",
    val showIntermediateSteps: Boolean = false,
    val enableEvolution: Boolean = false,
    val personaTraits: String = "",
    // Additional agent settings
    val thinkingLevel: String = "off",
    val enableHeartbeat: Boolean = false,
    val autoRouteMessages: Boolean = false,
    val enableWatchdog: Boolean = false
)
