package com.garlalin.agent.android.ui.store

/**
 * 插件商店项目
 */
data class PluginStoreItem(
    val id: String,
    val name: String,
    val description: String,
    val author: String,
    val toolCount: Int,
    val rating: Float,
    val isInstalled: Boolean
)
