/*
 * Declares the store operations the UI calls and two helpers: one merges approved and own listings
 * by id, the other maps a library item to its UI form.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.tools.MarketplaceItem

interface StoreSurfaceController {
    suspend fun search(query: String, type: String): Result<List<MarketplaceUiItem>>
    suspend fun install(request: MarketplaceInstallRequest): Result<String>
    fun uninstall(item: MarketplaceUiItem): Result<String>
    fun installedNames(): Set<String>
}

internal fun mergeMarketplaceItems(
    approvedItems: List<MarketplaceUiItem>,
    ownItems: List<MarketplaceUiItem>
): List<MarketplaceUiItem> {
    // With no own items, the approved list is returned as is and no map is built.
    if (ownItems.isEmpty()) return approvedItems

    // Insertion order keeps approved items first and in order. An own item with a new id is
    // appended, and a matching id keeps its original position. With repeated own ids, the later
    // one merges onto the earlier result.
    val merged = LinkedHashMap<String, MarketplaceUiItem>()
    approvedItems.forEach { merged[it.id] = it }
    // Own items with a matching id update the approved entry, keeping its metadata where the own item has none.
    ownItems.forEach { local ->
        val existing = merged[local.id]
        val item = existing?.copy(
            category = local.category.takeIf { it != "general" } ?: existing.category,
            author = local.author.takeIf { it.isNotBlank() } ?: existing.author,
            status = local.status ?: existing.status,
            isOwnItem = existing.isOwnItem || local.isOwnItem
        ) ?: local
        merged[local.id] = item
    }
    return merged.values.toList()
}

/**
 * The source item carries no installed state, so the caller passes it in.
 */
internal fun MarketplaceItem.toUi(installed: Boolean): MarketplaceUiItem {
    val source = this
    return MarketplaceUiItem(
        id = source.id,
        name = source.name,
        itemType = source.itemType,
        description = source.description,
        rating = source.rating,
        downloads = source.downloads,
        featured = source.featured,
        mode = source.mode,
        defaultUrl = source.defaultUrl,
        requiredCredentials = source.requiredCredentials,
        isInstalled = installed
    )
}
