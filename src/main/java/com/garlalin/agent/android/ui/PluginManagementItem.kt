/*
 * Describes one plugin entry: name, status text, a tool count defaulting to zero, and an optional
 * error.
 */
package com.garlalin.agent.android.ui

data class PluginManagementItem(
    val name: String,
    val status: String,
    val toolCount: Int = 0,
    val error: String? = null,
)
