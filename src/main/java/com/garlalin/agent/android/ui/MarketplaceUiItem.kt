/*
 * Immutable value for one listed item, with its rating, downloads, required credential fields and
 * flags for featured, installed and own items.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.state.SecretFieldSchema

/**
 * Only id, name, itemType and description have no default.
 */
data class MarketplaceUiItem(
    val id: String,
    val name: String,
    val itemType: String,
    val description: String,
    val rating: Double = 0.0,
    val downloads: Int = 0,
    val featured: Boolean = false,
    val mode: String? = null,
    val defaultUrl: String = "",
    val requiredCredentials: List<SecretFieldSchema> = emptyList(),
    val isInstalled: Boolean = false,
    val category: String = "general",
    val author: String = "",
    val status: String? = null,
    val isOwnItem: Boolean = false,
)
