/*
 * Records microphone audio into AAC-in-MPEG-4 .m4a files in an app-private "Recordings" directory,
 * and lists, reads and deletes those files. start and stop both run under one mutex and share four
 * nullable fields that describe the recording in progress. start checks the microphone permission,
 * asking the requester if it is not held, then builds and prepares a MediaRecorder and starts it;
 * stop stops and releases it and clears the fields. If either one fails, the recorder is released
 * and the partial file is deleted. The file operations run on the IO dispatcher without taking the
 * mutex.
 */
package com.garlalin.agent.android.tools

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.garlalin.agent.android.audio.MicrophonePermissionRequester
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidAudioRecordingService(
    context: Context,
    private val permissionRequester: MicrophonePermissionRequester
) : AudioRecordingService {
    private enum class PermissionState {
        GRANTED,
        DENIED,
        UNAVAILABLE
    }

    private val appContext: Context = context.applicationContext
    /**
     * The directory is created once, at construction; if it is missing later, listFiles returns
     * null and orEmpty turns that into an empty list.
     */
    private val recordingsDir: File = File(appContext.filesDir, "Recordings").also { it.mkdirs() }
    /**
     * Guards the active-recording fields below; only start and stop take it.
     */
    private val mutex = Mutex()

    private var activeRecorder: MediaRecorder? = null
    private var activeFilename: String? = null
    private var activeFile: File? = null
    private var activeStartTimeMillis: Long? = null

    override suspend fun start(filenameHint: String?): StartRecordingResult =
        mutex.withLock {
            // activeFilename is set only after recorder.start succeeds, so a non-null value means
            // a recording is running, and a second start reports that name instead of opening
            // another file.
            if (activeFilename != null) {
                return@withLock StartRecordingResult.AlreadyRecording(activeFilename!!)
            }

            // This may suspend while the user answers a prompt, and the mutex stays held, so a
            // concurrent stop waits for it.
            val permissionState = ensurePermission()
            if (permissionState == PermissionState.UNAVAILABLE) {
                return@withLock StartRecordingResult.PermissionUnavailable
            }
            if (permissionState != PermissionState.GRANTED) {
                return@withLock StartRecordingResult.PermissionDenied
            }

            // For example, a hint of "memo" gives "memo.m4a".
            val filename = resolveFilename(filenameHint)
            val outputFile = File(recordingsDir, filename)

            // activeFile is assigned before buildRecorder, so a prepare failure still lets the
            // catch delete the file, while activeRecorder stays null because buildRecorder already
            // released its recorder.
            return@withLock try {
                activeFile = outputFile
                val recorder = buildRecorder(outputFile)
                activeRecorder = recorder
                recorder.start()
                activeFilename = filename
                activeStartTimeMillis = System.currentTimeMillis()
                StartRecordingResult.Started(filename)
            } catch (error: Throwable) {
                cleanupActiveRecorder(deleteFile = true)
                StartRecordingResult.Failure(error.message ?: "Unknown recorder error")
            }
        }

    override suspend fun stop(): StopRecordingResult =
        mutex.withLock {
            val recorder = activeRecorder
                ?: return@withLock StopRecordingResult.NotRecording

            val filename = activeFilename ?: "unknown"
            // A missing start time falls back to now and gives zero, and coerceAtLeast stops a
            // backward clock from giving a negative value; 4,500 ms elapsed gives 4.5.
            val durationSeconds = ((System.currentTimeMillis() - (activeStartTimeMillis ?: System.currentTimeMillis())) / 1000.0)
                .coerceAtLeast(0.0)

            return@withLock try {
                // MediaRecorder.stop throws when no valid audio was captured, for example when
                // stop comes right after start; the catch then deletes the unusable file.
                recorder.stop()
                recorder.release()
                clearActiveRecorder()
                StopRecordingResult.Stopped(filename = filename, durationSeconds = durationSeconds)
            } catch (error: Throwable) {
                cleanupActiveRecorder(deleteFile = true)
                StopRecordingResult.Failure(error.message ?: "Unknown recorder error")
            }
        }

    override suspend fun listRecordings(): List<AudioRecordingEntry> = withContext(Dispatchers.IO) {
        // Sorting is by name, and default names begin with a year-first timestamp, so those sort
        // by time.
        recordingsDir.listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension.equals("m4a", ignoreCase = true) }
            .sortedBy { it.name }
            .map { file ->
                AudioRecordingEntry(
                    id = file.name,
                    path = file.absolutePath,
                    sizeBytes = file.length(),
                    createdAtMillis = file.lastModified()
                )
            }
    }

    override suspend fun deleteRecording(recordingId: String): Boolean = withContext(Dispatchers.IO) {
        // Gives false when the id matches no regular file or the delete fails.
        resolveRecordingFile(recordingId)?.delete() ?: false
    }

    override suspend fun readRecording(recordingId: String): AudioRecordingBlob? = withContext(Dispatchers.IO) {
        val file = resolveRecordingFile(recordingId) ?: return@withContext null
        val entry = AudioRecordingEntry(
            id = file.name,
            path = file.absolutePath,
            sizeBytes = file.length(),
            createdAtMillis = file.lastModified()
        )
        // The whole file is loaded into memory.
        return@withContext AudioRecordingBlob(entry = entry, bytes = file.readBytes())
    }

    private suspend fun ensurePermission(): PermissionState {
        if (
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            return PermissionState.GRANTED
        }

        // A null answer from the requester means it could not ask at all, which start reports
        // apart from a refusal.
        return when (permissionRequester.requestPermission()) {
            true -> PermissionState.GRANTED
            false -> PermissionState.DENIED
            null -> PermissionState.UNAVAILABLE
        }
    }

    /**
     * MediaRecorder needs the source set before the format, and the format before the encoder and
     * its parameters (44.1 kHz, mono, 128 kbps). On any failure it is released and the error is
     * rethrown for start to report.
     */
    private fun buildRecorder(outputFile: File): MediaRecorder {
        val recorder = MediaRecorder()
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(44_100)
            recorder.setAudioChannels(1)
            recorder.setAudioEncodingBitRate(128_000)
            recorder.setOutputFile(outputFile.absolutePath)
            recorder.prepare()
        } catch (error: Throwable) {
            runCatching { recorder.release() }
            throw error
        }
        return recorder
    }

    private fun resolveFilename(filenameHint: String?): String {
        val sanitized = sanitizeRecordingFilename(filenameHint)
        if (sanitized.isNotBlank()) {
            return if (sanitized.endsWith(".m4a", ignoreCase = true)) sanitized else "$sanitized.m4a"
        }

        // Used when the sanitized hint is blank; the time is formatted in the device's default
        // time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        return "recording_${formatter.format(Date())}.m4a"
    }

    // Only the last path segment is used, so ids cannot escape the recordings directory.
    private fun resolveRecordingFile(recordingId: String): File? {
        val safeFileName = File(recordingId).name
        val file = File(recordingsDir, safeFileName)
        // Gives null for a missing name or a directory.
        return file.takeIf { it.exists() && it.isFile }
    }

    private fun cleanupActiveRecorder(deleteFile: Boolean) {
        // Release errors are swallowed so the fields are always cleared; the file is captured
        // first because clearActiveRecorder nulls it.
        runCatching { activeRecorder?.release() }
        val file = activeFile
        clearActiveRecorder()
        if (deleteFile) {
            runCatching { file?.delete() }
        }
    }

    private fun clearActiveRecorder() {
        activeRecorder = null
        activeFilename = null
        activeFile = null
        activeStartTimeMillis = null
    }
}
