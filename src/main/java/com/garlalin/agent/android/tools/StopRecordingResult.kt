/*
 * Outcome of stopping a recording: saved file with duration, failure message, or no active
 * recording.
 */
package com.garlalin.agent.android.tools

sealed interface StopRecordingResult {
    data class Stopped(
        val filename: String,
        val durationSeconds: Double,
    ) : StopRecordingResult

    data class Failure(val message: String) : StopRecordingResult

    data object NotRecording : StopRecordingResult
}
