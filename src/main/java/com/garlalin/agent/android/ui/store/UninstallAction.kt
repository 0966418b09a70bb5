/*
 * Wraps one marketplace item and the store's state holders into a () -> Unit for a row's uninstall
 * control; each call forwards them to uninstall with the item last.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.runtime.MutableState
import com.garlalin.agent.android.ui.DefaultStoreSurfaceController
import com.garlalin.agent.android.ui.MarketplaceUiItem
import kotlinx.coroutines.CoroutineScope

/** Item row uninstall → uninstall(…, item). */
internal class UninstallAction(
    private val item: MarketplaceUiItem,
    private val controller: DefaultStoreSurfaceController,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val searchText: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val items: MutableState<List<MarketplaceUiItem>>,
) : () -> Unit {
    /**
     * The argument order differs from install: controller comes before scope here.
     */
    override fun invoke() =
        uninstall(controller, scope, isLoading, errorMessage, searchText, selectedType, items, item)
}
