/*
 * Draws the single-line text label for one memory-mode button, showing it in bold when that mode
 * is selected.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.ConversationMemoryModeLabel(
    selected: Boolean,
    label: String,
) {
    // Font weight is the only thing that changes between the selected and unselected label.
    // Setting maxLines to 1 keeps each label on one line inside its button.
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
    )
}
