/*
 * Lets the agent record microphone audio, list and delete saved recordings, and transcribe one, as
 * the audio_record tool. execute reads the action argument and sends it to one private handler per
 * action. Each handler calls the injected AudioRecordingService and maps each of its result types
 * to a success or error ToolResult. Transcription reads a recording's bytes and Base64-encodes
 * them, then sends them with the device language to ServerSttGateway, mapping its exceptions to
 * error messages. Top-level helpers clean filenames, format sizes and dates for listings, and hold
 * a shared Json configuration and JSON media type.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

/**
 * Records device audio and optionally transcribes via the server STT gateway.
 */
class AudioRecordTool(
    private val recordingService: AudioRecordingService,
    private val sttGateway: ServerSttGateway,
) : AndroidAgentTool {

    override val definition = ToolDefinition(
        name = "audio_record",
        description = "Record audio with the device microphone, manage saved recordings, and transcribe them through the server speech-to-text API.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("start", "stop", "list_recordings", "delete", "transcribe")),
                "filename" to ToolProperty("string", "Optional filename without extension for start."),
                "recording_id" to ToolProperty("string", "Filename of the recording to delete or transcribe."),
            ),
            required = listOf("action"),
        ),
    )

    /**
     * The unknown-action message echoes the raw action value, so an absent action shows as null.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "start" -> start(arguments)
            "stop" -> stop()
            "list_recordings" -> listRecordings()
            "delete" -> delete(arguments)
            "transcribe" -> transcribe(arguments)
            else -> toolError(
                "Unknown action: ${arguments.string("action")}. Use: start, stop, list_recordings, delete, transcribe",
            )
        }

    private suspend fun start(arguments: JsonObject): ToolResult {
        val filename = arguments.string("filename")
        // filename may be null; the service chooses the name, and the returned result carries the
        // name actually in use.
        return when (val result = recordingService.start(filename)) {
            is StartRecordingResult.Started -> toolSuccess("Recording started: ${result.filename}")
            is StartRecordingResult.AlreadyRecording -> toolError(
                "Already recording '${result.filename}'. Stop the current recording first.",
            )
            is StartRecordingResult.PermissionDenied -> toolError(
                "Microphone permission denied. Grant RECORD_AUDIO access to start recording.",
            )
            is StartRecordingResult.PermissionUnavailable -> toolError(
                "Microphone permission request unavailable. Open the app once and grant RECORD_AUDIO permission.",
            )
            is StartRecordingResult.Failure -> toolError("Failed to start recording: ${result.message}")
        }
    }

    private suspend fun stop(): ToolResult =
        when (val result = recordingService.stop()) {
            is StopRecordingResult.Stopped -> {
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so
                // 12.34 seconds prints as 12.3.
                val duration = String.format(java.util.Locale.US, "%.1f", result.durationSeconds)
                toolSuccess("Recording stopped: ${result.filename} (duration: ${duration}s)")
            }
            is StopRecordingResult.NotRecording -> toolError("No active recording to stop")
            is StopRecordingResult.Failure -> toolError("Failed to stop recording: ${result.message}")
        }

    private suspend fun listRecordings(): ToolResult {
        val files = recordingService.listRecordings()
        // An empty list is reported as success, so the agent sees a plain statement rather than a
        // failure.
        if (files.isEmpty()) return toolSuccess("No recordings found.")
        val result = buildString {
            appendLine("Recordings (${files.size}):")
            for (file in files) {
                appendLine("  - ${file.id} (${formatRecordingBytes(file.sizeBytes)}, ${formatRecordingDate(file.createdAtMillis)})")
            }
        }.trimEnd()
        return toolSuccess(result)
    }

    private suspend fun delete(arguments: JsonObject): ToolResult {
        // Blank ids are treated as missing, so the service is never asked about an empty id.
        val id = arguments.string("recording_id")?.takeIf { it.isNotBlank() }
            ?: return toolError("Missing 'recording_id' parameter")
        // A false return is reported as not found, since the Boolean carries no other reason.
        val deleted = recordingService.deleteRecording(id)
        return if (deleted) toolSuccess("Deleted recording: $id") else toolError("Recording not found: $id")
    }

    private suspend fun transcribe(arguments: JsonObject): ToolResult {
        val id = arguments.string("recording_id")?.takeIf { it.isNotBlank() }
            ?: return toolError("Missing 'recording_id' parameter")

        // A null from readRecording means no such recording and stops here, before any encoding or
        // network call.
        val audio = recordingService.readRecording(id)
            ?: return toolError("Recording not found: $id")

        val audioB64 = Base64.getEncoder().encodeToString(audio.bytes)
        // The default locale's language code is sent, such as "de" on a German device; an empty
        // code, as with the root locale, falls back to "en".
        val language = Locale.getDefault().language.ifBlank { "en" }
        return try {
            val text = sttGateway.transcribe(audioB64, language)
            if (text.isBlank()) {
                toolSuccess("Transcription completed but no speech was detected in '$id'.")
            } else {
                toolSuccess("Transcription of '$id':\n\n$text")
            }
        } catch (e: SttAuthRequiredException) {
            toolError("Not authenticated. Please log in to use transcription.")
        } catch (e: SttGatewayException) {
            toolError(e.message ?: "Speech-to-text failed.")
        } catch (e: Throwable) {
            toolError("Transcription request failed: ${e.message ?: e}")
        }
    }
}

/**
 * Keys with no matching property are skipped, so extra fields in a response do not make decoding
 * fail.
 */
internal val sttJson = Json {
    ignoreUnknownKeys = true
}

internal val sttJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Trims whitespace and replaces each run of characters other than letters, digits, dot, underscore
 * and hyphen with one underscore, then strips outer underscores. For example, " my talk#1 "
 * becomes "my_talk_1", and null or all-invalid input gives an empty string.
 */
internal fun sanitizeRecordingFilename(filename: String?): String {
    return filename
        ?.trim()
        ?.replace(Regex("""[^A-Za-z0-9._-]+"""), "_")
        ?.trim('_')
        .orEmpty()
}

internal fun formatRecordingBytes(bytes: Long): String {
    return when {
        // Uses decimal units of 1,000, not 1,024. So 1,500,000 bytes shows as 1.5 MB, 2,048 as 2.0
        // KB, and anything under 1,000 as whole bytes.
        bytes >= 1_000_000L -> "%.1f MB".format(Locale.US, bytes / 1_000_000.0)
        bytes >= 1_000L -> "%.1f KB".format(Locale.US, bytes / 1_000.0)
        else -> "$bytes B"
    }
}

internal fun formatRecordingDate(epochMillis: Long): String {
    // Formats a medium date with a short time in the system zone and the default locale; if
    // formatting throws, the raw millisecond count is shown instead.
    return runCatching {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(epochMillis))
    }.getOrElse { epochMillis.toString() }
}
