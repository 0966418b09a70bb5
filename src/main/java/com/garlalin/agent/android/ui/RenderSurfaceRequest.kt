package com.garlalin.agent.android.ui

/**
 * Private, so only this file can build requests pairing a message with a mode and canvas JSON.
 */
private data class RenderSurfaceRequest(
    val messageId: String,
    val mode: RenderSurfaceMode,
    val canvasJson: String,
)
