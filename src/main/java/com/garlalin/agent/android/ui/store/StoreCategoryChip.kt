/*
 * Draws the text label of one category chip. The caller passes the category name, its selection
 * flag and its colour, then calls invoke() inside the chip's container.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class StoreCategoryChip(
    private val cat: String,
    private val catSelected: Boolean,
    private val catColor: Color,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Only the first character is uppercased, so "tools" shows as "Tools" and the rest of the
        // name is kept as given.
        Text(
            cat.replaceFirstChar { it.uppercase() },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = if (catSelected) Color.White else catColor,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
