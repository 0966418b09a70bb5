/*
 * Implements the capture service by passing each request straight to the injected requester,
 * unchanged.
 */
package com.garlalin.agent.android.camera

class AndroidCameraCaptureService(
    private val requester: CameraCaptureRequester
) : CameraCaptureService {
    override suspend fun capture(useCamera: Boolean): CameraCaptureResult? {
        return requester.capture(useCamera)
    }
}
