package com.garlalin.agent.android.ui

/**
 * search and install suspend; uninstall and installedNames return at once.
 */
interface StoreSurfaceController {
    suspend fun search(query: String, type: String): Result<List<MarketplaceUiItem>>
    suspend fun install(request: MarketplaceInstallRequest): Result<String>
    fun uninstall(item: MarketplaceUiItem): Result<String>
    fun installedNames(): Set<String>
}
