/*
 * Holds a captured image's saved file path, its raw bytes and a source label.
 */
package com.garlalin.agent.android.camera

data class CameraCaptureResult(
    val path: String,
    val bytes: ByteArray,
    val sourceLabel: String
)
