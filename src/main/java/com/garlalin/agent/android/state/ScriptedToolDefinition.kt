/*
 * Holds one scripted tool's description, parameters, script, version with changelog, secret names
 * and mode settings.
 */
package com.garlalin.agent.android.state

/**
 * Scripted tool definition with its version history and mode settings.
 */
data class ScriptedToolDefinition(
    val name: String,
    val description: String,
    val parameterNames: List<String> = emptyList(),
    val parameterDescriptions: List<String> = emptyList(),
    val requiredParameters: List<String> = emptyList(),
    val script: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val version: Int = 1,
    val changelog: List<ScriptedToolChange> = emptyList(),
    val requiredSecrets: List<String> = emptyList(),
    val isEnabled: Boolean = true,
    val mode: String = "standard",
    val proactiveIntervalSeconds: Int? = null,
    val proactiveInstructions: String? = null,
) {
    /**
     * Clamps the stored version so zero or negative values read as 1: version 0 gives 1, version 3
     * stays 3.
     */
    val currentVersion: Int get() = version.coerceAtLeast(1)
    /**
     * Exact, case-sensitive match, so the default "standard" or "Proactive" gives false.
     */
    val isProactive: Boolean get() = mode == "proactive"
}
