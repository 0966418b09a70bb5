/*
 * Suspending contract for starting and stopping audio capture, then listing, reading or deleting
 * saved recordings by id.
 */
package com.garlalin.agent.android.tools

interface AudioRecordingService {
    suspend fun start(filenameHint: String?): StartRecordingResult
    suspend fun stop(): StopRecordingResult
    suspend fun listRecordings(): List<AudioRecordingEntry>
    /**
     * The result is nullable, so callers must handle a missing blob.
     */
    suspend fun readRecording(recordingId: String): AudioRecordingBlob?
    suspend fun deleteRecording(recordingId: String): Boolean
}
