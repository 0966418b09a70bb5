package com.garlalin.agent.android.ui.store

/**
 * 社区商店项目
 */
data class CommunityStoreItem(
    val id: String,
    val name: String,
    val description: String,
    val author: String,
    val type: CommunityItemType,
    val downloads: Int,
    val rating: Float,
    val isInstalled: Boolean
)
