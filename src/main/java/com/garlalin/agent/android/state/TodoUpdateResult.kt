package com.garlalin.agent.android.state

/**
 * Both flags default to false, so only the outcome that applies needs setting.
 */
data class TodoUpdateResult(
    val didUpdate: Boolean,
    val conflict: Boolean = false,
    val missingItem: Boolean = false,
)
