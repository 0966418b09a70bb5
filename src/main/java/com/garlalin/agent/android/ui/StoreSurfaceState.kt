/*
 * Store screen state; the type filter starts at "all" and installingItemId marks the install in
 * progress.
 */
package com.garlalin.agent.android.ui

data class StoreSurfaceState(
    val query: String = "",
    val selectedType: String = "all",
    val isLoading: Boolean = false,
    val items: List<MarketplaceUiItem> = emptyList(),
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val installingItemId: String? = null
)
