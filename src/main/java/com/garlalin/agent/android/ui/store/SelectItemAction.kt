/*
 * Wraps one item and the selected-item holder into a () -> Unit that marks that item as selected
 * when a row is tapped.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.runtime.MutableState
import com.garlalin.agent.android.ui.MarketplaceUiItem

/** Item row tap → selectedItem = item. */
internal class SelectItemAction(
    private val item: MarketplaceUiItem,
    private val selectedItem: MutableState<MarketplaceUiItem?>,
) : () -> Unit {
    override fun invoke() = setSelectedItem(selectedItem, item)
}
