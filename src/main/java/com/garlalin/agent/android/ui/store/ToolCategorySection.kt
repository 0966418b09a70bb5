/*
 * Groups ToolInfo entries under a category name, with a Compose color and vector icon.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ToolCategorySection(
    val name: String, val color: Color, val icon: ImageVector,
    val tools: List<ToolInfo>
)
