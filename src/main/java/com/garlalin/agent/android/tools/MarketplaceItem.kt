/*
 * Holds one marketplace search result; id, name, type and description are required, and the other
 * fields default to zero, false, null or empty.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.SecretFieldSchema

data class MarketplaceItem(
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
)
