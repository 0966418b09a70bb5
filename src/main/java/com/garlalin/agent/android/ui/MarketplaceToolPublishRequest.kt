/*
 * Immutable value carrying a tool's name, description and script, plus optional parameter lists,
 * secrets, icon, category, mode and interval.
 */
package com.garlalin.agent.android.ui

/**
 * Only name, description and script lack defaults.
 */
data class MarketplaceToolPublishRequest(
    val name: String,
    val description: String,
    val parameterNames: List<String> = emptyList(),
    val parameterDescriptions: List<String> = emptyList(),
    val requiredParameters: List<String> = emptyList(),
    val requiredSecrets: List<String> = emptyList(),
    val script: String,
    val icon: String = "wrench.fill",
    val category: String = "general",
    val mode: String = "standard",
    val proactiveInterval: Int? = null,
)
