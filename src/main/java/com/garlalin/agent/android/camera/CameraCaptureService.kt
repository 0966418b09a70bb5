/*
 * Declares the camera-or-library capture call, which returns null when no image results.
 */
package com.garlalin.agent.android.camera

interface CameraCaptureService {
    suspend fun capture(useCamera: Boolean): CameraCaptureResult?
}
