/*
 * A named tool group, its display color and icon, and its ToolEntryUI entries.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ToolCategoryUI(
    val name: String,
    val color: Color,
    val icon: ImageVector,
    val tools: List<ToolEntryUI>
)
