/*
 * Draws the text label for the chip that shows every category. It is an object, and its invoke()
 * must be called from inside a composable, here the chip Surface that owns the click and the
 * background.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R

class StoreAllChip(
    private val allSelected: Boolean,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The text is white only while no category is chosen. Otherwise it uses the theme's muted
        // onSurfaceVariant colour.
        Text(
            stringResource(R.string.store_all),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = if (allSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
