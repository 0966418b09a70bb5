/*
 * Builds a horizontally scrolling row of filter chips as a lazy list item: one chip for all
 * categories, then one chip per entry in activeCategories. Every chip reads and writes the shared
 * selectedCategory state, where null means no filter and a name means only that category. A tap
 * therefore recomposes this row and any other reader of that state.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.ui.Spacing

class StoreCategoryRow(
    private val selectedCategory: androidx.compose.runtime.MutableState<String?>,
    private val activeCategories: List<String>,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = Spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Null is the "all" case, so this chip is highlighted whenever no category is chosen.
            val allSelected = selectedCategory.value == null
            Surface(
                onClick = { selectedCategory.value = null },
                shape = RoundedCornerShape(50),
                color = if (allSelected) Color(0xFF6366F1) else Color(0xFF2C2C2E),
            ) {
                StoreAllChip(allSelected).invoke()
            }
            activeCategories.forEach { cat ->
                val catSelected = selectedCategory.value == cat
                val catColor = categoryColor(cat)
                // Tapping the chosen category sets null and clears the filter, while tapping any
                // other chip sets its name, so at most one category is selected. Unselected chips
                // are tinted with the category colour at 10% alpha, and selected chips are filled
                // with the full colour.
                Surface(
                    onClick = { selectedCategory.value = if (catSelected) null else cat },
                    shape = RoundedCornerShape(50),
                    color = if (catSelected) catColor else catColor.copy(alpha = 0.1f),
                ) {
                    StoreCategoryChip(cat, catSelected, catColor).invoke()
                }
            }
        }
    }
}
