/*
 * Shows the type filter chips as one entry in a lazy list. It passes in the current type so the
 * chips can mark it as chosen. Picking a chip stores the new type in the shared holder, then runs
 * the search with the same holders that the search clear button uses.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.runtime.MutableState
import com.garlalin.agent.android.ui.DefaultStoreSurfaceController
import com.garlalin.agent.android.ui.MarketplaceUiItem
import kotlinx.coroutines.CoroutineScope

/**
 * Type filter chip item: selecting a type stores it in selectedType and re-runs doSearch.
 */
internal class StoreViewTypeFilterItem(
    private val selectedType: MutableState<String>,
    private val scope: CoroutineScope,
    private val controller: DefaultStoreSurfaceController,
    private val searchText: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val items: MutableState<List<MarketplaceUiItem>>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        // The chips get the current selected type to show, and their callback gets the newly
        // chosen type t.
        TypeFilterChips(readSelectedType(selectedType)) { t ->
            writeSelectedType(selectedType, t)
            // The search runs only after the new type is written, so the selectedType holder it
            // gets already holds t.
            doSearch(scope, controller, isLoading, errorMessage, searchText, selectedType, items)
        }
    }
}
