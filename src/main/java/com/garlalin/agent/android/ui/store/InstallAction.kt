/*
 * Turns one marketplace item plus the screen's shared state holders into a plain () -> Unit that a
 * row's install control can take as its click handler. Each call forwards all of them to install,
 * with the item as the last argument.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.runtime.MutableState
import com.garlalin.agent.android.ui.DefaultStoreSurfaceController
import com.garlalin.agent.android.ui.MarketplaceUiItem
import kotlinx.coroutines.CoroutineScope

/** Item row install → install(…, item). */
internal class InstallAction(
    private val item: MarketplaceUiItem,
    private val scope: CoroutineScope,
    private val mcpInstallItem: MutableState<MarketplaceUiItem?>,
    private val controller: DefaultStoreSurfaceController,
    private val installingId: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val searchText: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val items: MutableState<List<MarketplaceUiItem>>,
) : () -> Unit {
    /**
     * The MutableState holders are passed rather than their current values, so install works with
     * the state as it is at the moment of the tap.
     */
    override fun invoke() =
        install(scope, mcpInstallItem, controller, installingId, isLoading, errorMessage, searchText, selectedType, items, item)
}
