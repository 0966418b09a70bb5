/*
 * Suspend API for a camera streaming session; only start's result is nullable.
 */
package com.garlalin.agent.android.tools

interface CameraStreamSessionService {
    suspend fun start(camera: String, fps: Double): CameraStreamSessionState?
    suspend fun stop(): CameraStreamSessionState
    suspend fun snapshot(): CameraStreamSessionState
}
