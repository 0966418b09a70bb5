/*
 * Declares the suspending capture call that the coordinator implements; null means no image.
 */
package com.garlalin.agent.android.camera

interface CameraCaptureRequester {
    suspend fun capture(useCamera: Boolean): CameraCaptureResult?
}
