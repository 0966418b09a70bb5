/*
 * Initializes the plugin manager; any exception it throws is caught and discarded.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.plugin.AndroidPluginManager

internal suspend fun initializePlugins(pluginManager: AndroidPluginManager) {
    runCatching { pluginManager.initialize() }
}
