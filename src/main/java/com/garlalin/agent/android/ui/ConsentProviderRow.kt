package com.garlalin.agent.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in this file can build rows.
 */
private data class ConsentProviderRow(
    val icon: ImageVector,
    val name: String,
    val detail: String,
    val isLocal: Boolean,
)
