/*
 * What loading a plugin yields; the manager runs cleanup on reload or disable.
 */
package com.garlalin.agent.android.plugin

internal data class LoadedPlugin(
    val tools: List<DiscoveredPluginTool>,
    val hookCount: Int,
    val cleanup: suspend () -> Unit,
)
