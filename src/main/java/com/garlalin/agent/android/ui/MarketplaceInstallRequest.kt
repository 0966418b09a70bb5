/*
 * Pairs a marketplace item with an optional custom URL and credentials, both empty by default.
 */
package com.garlalin.agent.android.ui

data class MarketplaceInstallRequest(
    val item: MarketplaceUiItem,
    val customUrl: String? = null,
    val credentials: Map<String, String> = emptyMap()
)
