/*
 * Holds one tool's running flag and optional conversation id, defaulting to idle with none.
 */
package com.garlalin.agent.android.state

data class ProactiveToolState(
    val toolName: String,
    val isRunning: Boolean = false,
    val conversationId: String? = null,
)
