package com.garlalin.agent.android.plugin

import java.io.File

/**
 * 发现的插件源
 */
internal data class PluginSource(
    val manifest: PluginManifest,
    val directory: File,
    val source: String
)
