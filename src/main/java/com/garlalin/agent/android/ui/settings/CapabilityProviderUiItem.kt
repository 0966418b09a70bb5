/*
 * Immutable row data pairing a capability with an optional assigned provider, its provider choices
 * and connection settings.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * All String settings default to empty, and isEnabled defaults to false.
 */
data class CapabilityProviderUiItem(
    val capability: String,
    val displayName: String,
    val icon: ImageVector,
    val color: Color,
    val assignedProvider: String?,
    val availableProviders: List<String>,
    val description: String = "",
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = "",
    val isEnabled: Boolean = false
)
