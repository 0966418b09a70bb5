package com.garlalin.agent.android.plugin

/**
 * 插件统计
 */
data class PluginStatistics(
    val loaded: Int,
    val disabled: Int,
    val failed: Int,
    val totalTools: Int,
    val totalHooks: Int
)
