/*
 * Installs a marketplace item with a server URL and credentials, then clears the install state and
 * calls doSearch with the shared search state. The call suspends until controller.install returns,
 * and installingId marks the item as busy during that time. If install throws, neither holder is
 * cleared, doSearch is not called, and the exception reaches the caller.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.runtime.MutableState

import com.garlalin.agent.android.ui.DefaultStoreSurfaceController
import com.garlalin.agent.android.ui.MarketplaceInstallRequest
import com.garlalin.agent.android.ui.MarketplaceUiItem

import kotlinx.coroutines.CoroutineScope

private suspend fun installMarketplaceItem(
    item: MarketplaceUiItem,
    controller: DefaultStoreSurfaceController,
    serverUrl: String,
    credentials: Map<String, String>,
    installingId: MutableState<String?>,
    mcpInstallItem: MutableState<MarketplaceUiItem?>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    searchText: MutableState<String>,
    selectedType: MutableState<String>,
    items: MutableState<List<MarketplaceUiItem>>,
) {
    installingId.value = item.id
    controller.install(MarketplaceInstallRequest(item, serverUrl, credentials))
    installingId.value = null
    mcpInstallItem.value = null
    doSearch(scope, controller, isLoading, errorMessage, searchText, selectedType, items)
}
