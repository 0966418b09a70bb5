/*
 * Carries one tool definition reported by a loaded plugin.
 */
package com.garlalin.agent.android.plugin

import com.garlalin.agent.android.core.tool.ToolDefinition

internal data class DiscoveredPluginTool(
    val definition: ToolDefinition,
)
