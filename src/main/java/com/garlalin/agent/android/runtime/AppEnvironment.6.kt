package com.garlalin.agent.android.runtime

import android.content.Intent
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.document.KnowledgeBaseImportReport
import com.garlalin.agent.android.document.KnowledgeBaseImportService
import com.garlalin.agent.android.document.NoOpKnowledgeBaseImportService
import com.garlalin.agent.android.document.NoOpSharedContentImportService
import com.garlalin.agent.android.document.SharedContentImportService
import com.garlalin.agent.android.tools.AudioRecordingService
import com.garlalin.agent.android.tools.StartRecordingResult
import com.garlalin.agent.android.tools.StopRecordingResult

// This file is part 6 of 7 of the AppEnvironment object. It holds the voice-recording
// and document-import entry points. It relies on these members declared elsewhere in the object:
//   private fun ensureInitialized()
//   private suspend fun buildComposerVoiceCapture(recording: AudioRecordingBlob, durationSeconds: Double): ComposerVoiceCapture
//   class ComposerVoiceCapture
object AppEnvironment {

    private lateinit var audioRecordingServiceBacking: AudioRecordingService
    /**
     * Defaults to the no-op services, so import calls work before a real service is assigned; the
     * recorder has no default and must be set before use.
     */
    private var knowledgeBaseImportServiceBacking: KnowledgeBaseImportService = NoOpKnowledgeBaseImportService()
    private var sharedContentImportServiceBacking: SharedContentImportService = NoOpSharedContentImportService()

    
    suspend fun importKnowledgeBaseDocuments(): Result<KnowledgeBaseImportReport> {
        ensureInitialized()
        // runCatching wraps service exceptions in the Result instead of propagating them, so
        // callers must inspect it.
        return runCatching {
            // A missing report is treated as an import with nothing to report.
            knowledgeBaseImportServiceBacking.importDocuments()
                ?: KnowledgeBaseImportReport(emptyList(), emptyList())
        }
    }

    suspend fun importSharedContent(intent: Intent?): Result<List<MessageContentBlock>> {
        ensureInitialized()
        return runCatching { sharedContentImportServiceBacking.import(intent) }
    }

    suspend fun startComposerVoiceRecording(): Result<String> {
        ensureInitialized()
        return runCatching {
            // Each non-started outcome is turned into a user-facing message via error(), so
            // callers see one failure path carrying a readable reason.
            when (val startResult = audioRecordingServiceBacking.start("voice_note")) {
                is StartRecordingResult.Started -> startResult.filename
                is StartRecordingResult.AlreadyRecording -> error("Already recording '${startResult.filename}'. Stop the current recording first.")
                is StartRecordingResult.PermissionDenied -> error("Microphone permission denied. Grant RECORD_AUDIO access to start recording.")
                is StartRecordingResult.PermissionUnavailable -> error("Microphone permission request unavailable. Open the app once and grant RECORD_AUDIO permission.")
                is StartRecordingResult.Failure -> error("Failed to start recording: ${startResult.message}")
            }
        }
    }

    suspend fun stopComposerVoiceRecording(): Result<ComposerVoiceCapture> {
        ensureInitialized()
        return runCatching {
            // Narrowing to Stopped gives access to filename and durationSeconds below; every other
            // outcome throws inside runCatching and becomes a failed Result.
            val stopResult = when (val result = audioRecordingServiceBacking.stop()) {
                is StopRecordingResult.Stopped -> result
                is StopRecordingResult.NotRecording -> error("No active recording to stop.")
                is StopRecordingResult.Failure -> error("Failed to stop recording: ${result.message}")
            }
            // Stop can succeed while the file is unreadable; a null here becomes a failure so
            // callers never get a capture without audio.
            val recording = audioRecordingServiceBacking
                .readRecording(stopResult.filename)
                ?: error("Recording file '${stopResult.filename}' could not be loaded.")

            buildComposerVoiceCapture(
                recording = recording,
                durationSeconds = stopResult.durationSeconds
            )
        }
    }

    /**
     * Stopping with no active recording counts as success, so cancelling is idempotent; only a
     * failed stop or a failed delete surfaces as an error.
     */
    suspend fun cancelComposerVoiceRecording(): Result<Unit> {
        ensureInitialized()
        return runCatching {
            when (val stopResult = audioRecordingServiceBacking.stop()) {
                is StopRecordingResult.Stopped -> {
                    // The file is already finalized at this point, so a failed delete leaves an
                    // orphaned recording on storage and is reported rather than ignored.
                    val deleted = audioRecordingServiceBacking.deleteRecording(stopResult.filename)
                    if (!deleted) error("Stopped recording '${stopResult.filename}' but could not discard it.")
                }
                is StopRecordingResult.NotRecording -> Unit
                is StopRecordingResult.Failure -> error("Failed to cancel recording: ${stopResult.message}")
            }
        }
    }

}
