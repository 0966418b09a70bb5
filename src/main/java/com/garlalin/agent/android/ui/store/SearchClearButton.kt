/*
 * Draws a close icon inside the store search field only while the search text is non-empty.
 * Tapping it empties the shared searchText holder and runs doSearch again. The search runs through
 * the same holders used by the type filter, so both controls act on one query state.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import com.garlalin.agent.android.ui.DefaultStoreSurfaceController
import com.garlalin.agent.android.ui.MarketplaceUiItem
import kotlinx.coroutines.CoroutineScope

/**
 * Clear button for the search text: shown while searchText is non-empty;
 * clears it and re-runs doSearch.
 */
internal class SearchClearButton(
    private val searchText: MutableState<String>,
    private val scope: CoroutineScope,
    private val controller: DefaultStoreSurfaceController,
    private val selectedType: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val items: MutableState<List<MarketplaceUiItem>>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        // When the text is empty nothing is drawn, so the icon takes no space in the field.
        if (readSearchText(searchText).isNotEmpty()) {
            // The text is cleared before doSearch is called with the same searchText holder, so
            // the new search runs with an empty query, not the old one.
            IconButton(onClick = {
                writeSearchText(searchText, "")
                doSearch(scope, controller, isLoading, errorMessage, searchText, selectedType, items)
            }) {
                Icon(Icons.Outlined.Close, contentDescription = "清除")
            }
        }
    }
}
