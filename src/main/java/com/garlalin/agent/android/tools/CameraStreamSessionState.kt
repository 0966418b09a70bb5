/*
 * Streaming session snapshot; defaults describe an idle back camera at 1 fps.
 */
package com.garlalin.agent.android.tools

data class CameraStreamSessionState(
    val isStreaming: Boolean = false,
    val camera: String = "back",
    val fps: Double = 1.0,
)
