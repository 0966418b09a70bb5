/*
 * Describes one tool by name, description and a permission list, empty by default.
 */
package com.garlalin.agent.android.ui.store

internal data class ToolInfo(
    val name: String, val description: String,
    val permissions: List<String> = emptyList()
)
