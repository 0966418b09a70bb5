package com.garlalin.agent.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One provider row of the AI data-consent screen (AndroidAgentApp builds them).
 */
internal data class ConsentProviderRow(
    val icon: ImageVector,
    val name: String,
    val detail: String,
    val isLocal: Boolean,
)
