package com.garlalin.agent.android.tools

/** Result of a voice-recording start attempt. */
sealed interface StartRecordingResult {
    /** A fresh recording started; [filename] is the name assigned to the audio file. */
    data class Started(val filename: String) : StartRecordingResult

    /** The recording permission cannot be obtained. */
    data object PermissionUnavailable : StartRecordingResult

    /** The recording permission was denied. */
    data object PermissionDenied : StartRecordingResult

    /** A recording is already in progress; [filename] names the active recording. */
    data class AlreadyRecording(val filename: String) : StartRecordingResult

    /** Recording could not be started; [message] describes the error. */
    data class Failure(val message: String) : StartRecordingResult
}
