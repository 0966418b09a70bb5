/*
 * Describes one tool parameter by its schema type, description and optional allowed values.
 */
package com.garlalin.agent.android.core.tool

data class ToolProperty(
    val type: String,
    val description: String,
    val enum: List<String>? = null
)
