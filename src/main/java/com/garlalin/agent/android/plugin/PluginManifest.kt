/*
 * Parsed manifest.json. parseManifest requires id and name and fills defaults for every other
 * field.
 */
package com.garlalin.agent.android.plugin

internal data class PluginManifest(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String,
    val category: String,
    val permissions: List<String>,
    val entryPoint: String,
    val iconName: String?,
    val minAppVersion: String?,
    val requiredSecrets: List<String>,
)
