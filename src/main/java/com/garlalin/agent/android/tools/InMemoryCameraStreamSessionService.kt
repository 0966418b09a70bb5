/*
 * Keeps one camera stream session state in memory. Every start, stop and snapshot runs under one
 * mutex, so concurrent coroutines never see a half-updated state.
 */
package com.garlalin.agent.android.tools

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InMemoryCameraStreamSessionService : CameraStreamSessionService {
    private val mutex = Mutex()
    private var state = CameraStreamSessionState()

    override suspend fun start(
        camera: String,
        fps: Double,
    ): CameraStreamSessionState? = mutex.withLock {
        // A second start while streaming returns null and leaves the current camera and fps
        // unchanged.
        if (state.isStreaming) return@withLock null
        state = CameraStreamSessionState(isStreaming = true, camera = camera, fps = fps)
        state
    }

    override suspend fun stop(): CameraStreamSessionState = mutex.withLock {
        // The caller gets the state from before the stop; the stored camera and fps remain.
        val previous = state
        state = state.copy(isStreaming = false)
        previous
    }

    override suspend fun snapshot(): CameraStreamSessionState = mutex.withLock {
        state
    }
}
