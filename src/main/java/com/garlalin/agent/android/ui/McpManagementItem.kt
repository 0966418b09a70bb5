/*
 * Holds a name, URL, enabled flag and a tool count that defaults to zero.
 */
package com.garlalin.agent.android.ui

data class McpManagementItem(
    val name: String,
    val url: String,
    val isEnabled: Boolean,
    val toolCount: Int = 0,
)
