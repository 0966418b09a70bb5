package com.garlalin.agent.android.ui

import androidx.compose.ui.graphics.Color

/** Display information for each ToolCategory. */
data class ToolCategoryInfo(
    val color: Color,
    val iconName: String,
)
