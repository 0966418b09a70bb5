/*
 * Immutable template record pairing a Compose icon and Color with text; its name is held as the
 * Int nameRes.
 */
package com.garlalin.agent.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class WorkflowTemplate(
    val id: String,
    val nameRes: Int,
    val icon: ImageVector,
    val color: Color,
    val description: String,
    val nodeCount: Int,
)
