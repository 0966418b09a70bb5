/*
 * An immutable record of one tool's catalog metadata and its matching keywords.
 */
package com.garlalin.agent.android.tools

data class ToolCatalogEntry(
    val name: String,
    val description: String,
    val category: ToolCategory,
    val keywords: Set<String> = emptySet(),
    val isCore: Boolean = false
)
