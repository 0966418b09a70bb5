/*
 * Skill publish payload where name, description and instructions are required, while triggers,
 * icon and category have defaults.
 */
package com.garlalin.agent.android.ui

data class MarketplaceSkillPublishRequest(
    val name: String,
    val description: String,
    val instructions: String,
    val triggers: List<String> = emptyList(),
    val icon: String = "star.fill",
    val category: String = "general"
)
