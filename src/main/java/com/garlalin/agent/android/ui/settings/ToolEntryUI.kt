/*
 * One tool within a ToolCategoryUI, with its name, icon and description.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

data class ToolEntryUI(
    val name: String,
    val icon: ImageVector,
    val description: String
)
