/*
 * Reports audio recording as unavailable: starting fails with an explanatory message, stopping
 * reports that nothing is recording, the recording list is empty, and deleting or reading any id
 * yields false or null.
 */
package com.garlalin.agent.android.tools

class NoOpAudioRecordingService : AudioRecordingService {
    override suspend fun start(filenameHint: String?): StartRecordingResult {
        return StartRecordingResult.Failure("Audio recording is unavailable on this Android runtime.")
    }

    override suspend fun stop(): StopRecordingResult {
        return StopRecordingResult.NotRecording
    }

    override suspend fun listRecordings(): List<AudioRecordingEntry> {
        return emptyList()
    }

    override suspend fun deleteRecording(recordingId: String): Boolean {
        return false
    }

    override suspend fun readRecording(recordingId: String): AudioRecordingBlob? {
        return null
    }
}
