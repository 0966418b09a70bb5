package com.garlalin.agent.android.ui.store

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 能力 UI 项目
 */
data class CapabilityUiItem(
    val name: String,
    val description: String,
    val icon: ImageVector,
    val color: Color,
    val status: String,
    val isAvailable: Boolean
)
