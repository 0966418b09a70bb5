/*
 * Renders the store's single-line search box as a lazy list item. Typing only writes the shared
 * searchText state. This field never calls the controller or touches the type, loading, error or
 * item states itself. It forwards all of them, together with the coroutine scope, to
 * StoreSearchTrailing in the trailing icon slot.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.DefaultStoreSurfaceController
import com.garlalin.agent.android.ui.MarketplaceUiItem
import com.garlalin.agent.android.ui.Spacing

/**
 * Every state is held as a MutableState reference rather than a copied value, so writes made here
 * or in StoreSearchTrailing are seen by every composable that reads the same state.
 */
class StoreSearchField(
    private val searchText: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val controller: DefaultStoreSurfaceController,
    private val selectedType: androidx.compose.runtime.MutableState<String>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val items: androidx.compose.runtime.MutableState<List<MarketplaceUiItem>>,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The field displays searchText.value, and each keystroke writes the whole new string
        // back, so the text lives only in that shared state. The search icon has a null content
        // description, so accessibility services treat it as decorative.
        androidx.compose.material3.OutlinedTextField(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg),
            placeholder = {
                Text(stringResource(R.string.store_search_placeholder), fontSize = 14.sp)
            },
            leadingIcon = {
                Icon(Icons.Default.Search, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            },
            trailingIcon = {
                StoreSearchTrailing(searchText, scope, controller, selectedType, isLoading, errorMessage, items)
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }
}
