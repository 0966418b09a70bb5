package com.garlalin.agent.android.camera

/** Capture service that never captures anything and always yields no result. */
class NoOpCameraCaptureService : CameraCaptureService {
    override suspend fun capture(useCamera: Boolean): CameraCaptureResult? = null
}
