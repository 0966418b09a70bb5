package com.garlalin.agent.android.ui.store

/**
 * Store 详情 UI 数据
 */
data class StoreDetailUi(
    val id: String,
    val name: String,
    val description: String,
    val author: String,
    val type: String,
    val version: String,
    val toolCount: Int,
    val rating: Float,
    val downloads: Int,
    val isInstalled: Boolean,
    val features: List<String>,
    val requiredCredentials: List<String>,
    val category: String = "general"
)
