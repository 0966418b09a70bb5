package com.garlalin.agent.android.core.tool

/** JSON Schema 描述 */
data class ToolParameters(
    val type: String = "object",
    val properties: Map<String, ToolProperty>,
    val required: List<String> = emptyList()
)
