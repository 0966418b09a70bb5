/*
 * Shows a header and a horizontal row of featured marketplace cards, and routes each card's tap
 * and install actions to the store controller and to shared MutableState holders. Tapping a card
 * loads a fuller record on the IO dispatcher. If that lookup fails or returns nothing, the card's
 * own item is used instead. Install behaviour depends on marketplaceCategory. Skills and plugins
 * install in the background while installingId marks the card busy, MCP items are handed to
 * mcpInstallItem for a separate step, and any other category just opens the detail.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.DefaultStoreSurfaceController
import com.garlalin.agent.android.ui.MarketplaceInstallRequest
import com.garlalin.agent.android.ui.MarketplaceUiItem
import com.garlalin.agent.android.ui.Spacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the featured list together with the screen's scope, controller and state holders, so the
 * row can be emitted as one item of an outer lazy list.
 */
private class FeaturedSectionItem(
    private val featured: List<MarketplaceUiItem>,
    private val scope: CoroutineScope,
    private val controller: DefaultStoreSurfaceController,
    private val searchText: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val selectedItem: MutableState<MarketplaceUiItem?>,
    private val installingId: MutableState<String?>,
    private val mcpInstallItem: MutableState<MarketplaceUiItem?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val items: MutableState<List<MarketplaceUiItem>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column {
            Row(
                modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The content description is null because the text next to the icon already names
                // the section.
                Icon(Icons.Rounded.AutoAwesome, null, modifier = Modifier.size(14.dp), tint = Color(0xFF6366F1))
                Text(stringResource(R.string.store_featured), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            }
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                contentPadding = PaddingValues(horizontal = Spacing.lg),
            ) {
                // Keying by id keeps each card's state tied to its item when the list changes;
                // duplicate ids in featured make LazyRow throw.
                items(featured, key = { it.id }) { item ->
                    FeaturedCard(
                        item = item,
                        onClick = {
                            scope.launch(Dispatchers.IO) {
                                // Any exception is swallowed and becomes null, so a failed lookup
                                // still opens the detail with the list item.
                                val detail = try {
                                    controller.getItem(item.id).firstOrNull()
                                } catch (_: Throwable) { null }
                                selectedItem.value = detail ?: item
                            }
                        },
                        onInstall = {
                            controller.clearError()
                            when (item.marketplaceCategory) {
                                CATEGORY_SKILL -> {
                                    // Set on the calling thread before the launch, so the card
                                    // shows as busy at once instead of after the coroutine starts.
                                    installingId.value = item.id
                                    scope.launch(Dispatchers.IO) {
                                        try {
                                            controller.install(MarketplaceInstallRequest(item, null, emptyMap()))
                                            // A failure in recordOpen or getItem falls back to the
                                            // original item and does not undo the install that
                                            // already finished.
                                            val refreshed = try { controller.recordOpen(item.id); controller.getItem(item.id).firstOrNull() } catch (_: Throwable) { null } ?: item
                                            withContext(Dispatchers.Main) { selectedItem.value = refreshed }
                                        } catch (_: Throwable) { }
                                        // This runs after both success and failure, so the busy
                                        // marker is always cleared once the coroutine gets this
                                        // far.
                                        withContext(Dispatchers.Main) { installingId.value = null }
                                    }
                                }
                                // Plugins take exactly the same install path as skills.
                                CATEGORY_PLUGIN -> {
                                    installingId.value = item.id
                                    scope.launch(Dispatchers.IO) {
                                        try {
                                            controller.install(MarketplaceInstallRequest(item, null, emptyMap()))
                                            val refreshed = try { controller.recordOpen(item.id); controller.getItem(item.id).firstOrNull() } catch (_: Throwable) { null } ?: item
                                            withContext(Dispatchers.Main) { selectedItem.value = refreshed }
                                        } catch (_: Throwable) { }
                                        withContext(Dispatchers.Main) { installingId.value = null }
                                    }
                                }
                                CATEGORY_MCP -> {
                                    // Nothing is installed here; the item is only parked for
                                    // installMarketplaceItem, which supplies a server URL and
                                    // credentials.
                                    mcpInstallItem.value = item
                                }
                                else -> {
                                    // Other categories are not installed from the card; they open
                                    // the detail and are recorded as opened.
                                    selectedItem.value = item
                                    controller.recordOpen(item.id)
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
