package com.garlalin.agent.android.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush

/** Gradient pairs, exposed app-wide via [LocalAgentGradients]. */
@Immutable
data class AgentGradients(
    val accent: Brush,
    val button: Brush,
)
