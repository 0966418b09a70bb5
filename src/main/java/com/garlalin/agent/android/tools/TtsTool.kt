/*
 * Exposes text-to-speech to the agent as one tool. Its 'action' argument selects between on-device
 * speech through LocalTtsService, server voices through ServerTtsGateway, and playing, saving and
 * sharing server audio through ServerAudioStore and ShareService. execute sends each action to a
 * private handler that checks its own arguments and returns a ToolResult. Server calls are wrapped
 * so that authentication and gateway exceptions come back as readable errors. save_audio and
 * share_audio read the last audio held by ServerAudioStore, and their error text tells the caller
 * to run server_speak first. Top-level helpers turn content types and user names into file
 * extensions and stems.
 */
package com.garlalin.agent.android.tools

import java.net.URLConnection
import java.util.Locale
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.JsonObject

/**
 * Shared Json configuration that ignores unknown keys, so decoding does not fail when a payload
 * carries fields the target class lacks.
 */
internal val ttsJson = Json { ignoreUnknownKeys = true }

/**
 * OkHttp media type for JSON request bodies encoded as UTF-8.
 */
internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Maps an HTTP content type to a file extension. Parameters after ';' are dropped and the rest is
 * trimmed and lower-cased, so "Audio/MPEG; charset=x" gives "mp3". Any other type, including null
 * (which becomes an empty string), is passed to URLConnection.guessContentTypeFromName as
 * "sample.<type>". The text after the last dot of that guess is used, and "mp3" is the fallback
 * when the guess is null or has no dot.
 */
internal fun extensionForContentType(contentType: String?): String {
    val normalized = contentType
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase(Locale.ROOT)
        .orEmpty()
    return when (normalized) {
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/ogg" -> "ogg"
        "audio/aac", "audio/mp4", "audio/m4a" -> "m4a"
        else -> URLConnection.guessContentTypeFromName("sample.$normalized")
            ?.substringAfterLast('.', "mp3")
            ?: "mp3"
    }
}

/**
 * Turns a user-supplied name into a file-name stem. It trims the name, replaces each run of
 * characters other than letters, digits, '.', '_' and '-' with one underscore, then strips
 * underscores from both ends. For example " hi there! " becomes "hi_there", and null gives an
 * empty string.
 */
internal fun sanitizeFileStem(name: String?): String {
    return name
        ?.trim()
        ?.replace(Regex("[^A-Za-z0-9._-]+"), "_")
        ?.trim('_')
        .orEmpty()
}

/**
 * loadAudioSample searches recordingsDirectories in list order, and with the default empty list a
 * recording_id never resolves.
 */
class TtsTool(
    private val localTtsService: LocalTtsService,
    private val serverGateway: ServerTtsGateway,
    private val serverAudioStore: ServerAudioStore,
    private val shareService: ShareService,
    private val recordingsDirectories: List<File> = emptyList(),
) : AndroidAgentTool {
    /**
     * Schema advertised to the model. Only 'action' is required, so each handler checks or
     * defaults the other parameters it uses by itself.
     */
    override val definition: ToolDefinition =
        ToolDefinition(
            name = "tts",
            description = "Text-to-speech with Android device voices and server AI voices, including voice cloning and sharing the last generated audio.",
            parameters =
                ToolParameters(
                    properties =
                        mapOf(
                            "action" to
                                ToolProperty(
                                    type = "string",
                                    description = "Action to perform",
                                    enum =
                                        listOf(
                                            "speak",
                                            "stop",
                                            "voices",
                                            "set_voice",
                                            "set_rate",
                                            "server_speak",
                                            "server_voices",
                                            "clone_voice",
                                            "delete_voice",
                                            "save_audio",
                                            "share_audio",
                                        ),
                                ),
                            "text" to
                                ToolProperty(
                                    type = "string",
                                    description = "Text to speak for speak/server_speak.",
                                ),
                            "voice_id" to
                                ToolProperty(
                                    type = "string",
                                    description = "Voice identifier for local or server TTS.",
                                ),
                            "rate" to
                                ToolProperty(
                                    type = "number",
                                    description = "Speech rate 0.0-1.0 for set_rate.",
                                ),
                            "emotion" to
                                ToolProperty(
                                    type = "string",
                                    description = "Emotion for server_speak.",
                                ),
                            "audio_base64" to
                                ToolProperty(
                                    type = "string",
                                    description = "Base64 audio sample for clone_voice.",
                                ),
                            "audio_format" to
                                ToolProperty(
                                    type = "string",
                                    description = "Audio format for clone_voice: mp3, wav, m4a.",
                                ),
                            "recording_id" to
                                ToolProperty(
                                    type = "string",
                                    description = "Recording filename to load from the Android Recordings directory.",
                                ),
                            "name" to
                                ToolProperty(
                                    type = "string",
                                    description = "Name for clone_voice or save_audio.",
                                ),
                            "language" to
                                ToolProperty(
                                    type = "string",
                                    description = "Language locale for server_speak, for example en-US or ru-RU.",
                                ),
                        ),
                    required = listOf("action"),
                ),
        )

    /**
     * Routes on the action string. A missing action becomes an empty string and, like any unlisted
     * value, falls to the else branch, whose message lists the valid actions. The names here must
     * stay in step with the enum in definition.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "speak" -> speak(arguments)
            "stop" -> stop()
            "voices" -> listLocalVoices()
            "set_voice" -> setVoice(arguments)
            "set_rate" -> setRate(arguments)
            "server_speak" -> serverSpeak(arguments)
            "server_voices" -> serverVoices()
            "clone_voice" -> cloneVoice(arguments)
            "delete_voice" -> deleteVoice(arguments)
            "save_audio" -> saveAudio(arguments)
            "share_audio" -> shareAudio()
            else -> toolError("Unknown action: ${arguments.string("action")}. Use: speak, stop, voices, set_voice, set_rate, server_speak, server_voices, clone_voice, delete_voice, save_audio, share_audio")
        }

    private suspend fun speak(arguments: JsonObject): ToolResult {
        // Null or blank text is rejected before the device engine is called.
        val text = arguments.string("text")?.takeIf(String::isNotBlank) ?: return toolError("Missing 'text' parameter for speak action")
        val started = localTtsService.speak(text)
        return if (started) {
            // The word count comes from the requested text, not from anything the engine reports.
            toolSuccess("Speaking ${text.wordCount()} words")
        } else {
            toolError("Failed to start device TTS")
        }
    }

    private suspend fun stop(): ToolResult {
        // Stops both the device engine and server playback, so 'stop' silences whichever source is
        // active.
        localTtsService.stop()
        serverAudioStore.stop()
        return toolSuccess("Stopped speaking")
    }

    private suspend fun listLocalVoices(): ToolResult {
        val voices = localTtsService.listVoices()
        if (voices.isEmpty()) {
            return toolSuccess("No device voices available.\nUse 'server_voices' to see AI voices (higher quality, requires subscription).")
        }
        // Voices are grouped by language, and the groups are sorted by language key. Only the
        // first 10 languages and the first 5 voices of each are listed, so with 13 languages the
        // tail reads "... and 3 more languages".
        val grouped = voices.groupBy { it.language }
        val lines =
            buildList {
                add("Available device voices (${voices.size} total):")
                grouped.toSortedMap().entries.take(10).forEach { (language, group) ->
                    add("")
                    add("[$language]:")
                    group.take(5).forEach { voice ->
                        val quality = if (voice.requiresNetwork || voice.quality >= 400) {
                            " (enhanced)"
                        } else {
                            ""
                        }
                        // The " (enhanced)" tag is added when the voice needs the network or its
                        // quality value is 400 or above.
                        add("  - ${voice.name}$quality: ${voice.id}")
                    }
                }
                if (grouped.size > 10) {
                    add("")
                    add("... and ${grouped.size - 10} more languages")
                }
                add("")
                add("Use 'server_voices' to see AI voices (higher quality, requires subscription).")
            }.joinToString("\n")
        return toolSuccess(lines)
    }

    private suspend fun setVoice(arguments: JsonObject): ToolResult {
        val voiceId = arguments.string("voice_id") ?: return toolError("Missing 'voice_id' parameter")
        // A false result from setVoice is reported as an unknown voice and points the caller to
        // the 'voices' action.
        return if (localTtsService.setVoice(voiceId)) {
            toolSuccess("Voice set to '$voiceId'")
        } else {
            toolError("Voice '$voiceId' not found. Use action 'voices' to list available voices.")
        }
    }

    private suspend fun setRate(arguments: JsonObject): ToolResult {
        // A missing rate falls back to 0.5, and the value is narrowed to Float for the service.
        val rate = (arguments.double("rate") ?: 0.5).toFloat()
        val clamped = localTtsService.setRate(rate)
        // The reply reports the value setRate returned rather than the requested one. Locale.US
        // keeps the decimal separator as '.', so a returned 0.5 shows as "0.50".
        return toolSuccess("Speech rate set to ${"%.2f".format(Locale.US, clamped)}")
    }

    private suspend fun serverSpeak(arguments: JsonObject): ToolResult {
        // Only text is required. voice_id, emotion and language are forwarded as given, possibly
        // null, and the gateway request decides what to do with absent values.
        val text = arguments.string("text")?.takeIf(String::isNotBlank) ?: return toolError("Missing 'text' parameter for server_speak action")
        val voiceId = arguments.string("voice_id")
        val emotion = arguments.string("emotion")
        val language = arguments.string("language")
        // runCatching turns any failure from the request or playback into a toolError.
        // TtsAuthRequiredException gets a fixed login prompt, TtsGatewayException passes on its
        // own message, and anything else is prefixed with "TTS request failed". The other server
        // actions follow the same mapping.
        return runCatching {
            val response = serverGateway.speak(
                ServerTtsRequest(
                    text = text,
                    voiceId = voiceId,
                    emotion = emotion,
                    language = language,
                ),
            )
            // The device engine is told to stop only after the server request succeeds, so a
            // failed request leaves any device speech running, while a successful one stops it
            // before server playback starts.
            localTtsService.stop()
            val playbackPath = serverAudioStore.play(response.audioData, response.contentType)
            // A null voice shows as 'default', and a blank or missing emotion adds nothing. For
            // example, text "Hi there" with no voice and emotion "calm" gives "Speaking 2 words
            // with AI voice 'default' (calm)".
            val message = "Speaking ${text.wordCount()} words with AI voice '${voiceId ?: "default"}'${emotion?.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()}"
            // The audio file is attached only when play returned a path that still exists on disk;
            // otherwise the plain success message is returned.
            val file = playbackPath?.let(::File)?.takeIf(File::exists)
            if (file != null) {
                ToolResult(
                    message,
                    false,
                    files = listOf(FileAttachment(name = file.name, path = file.absolutePath, size = file.length())),
                )
            } else {
                toolSuccess(message)
            }
        }.getOrElse { error ->
            when (error) {
                is TtsAuthRequiredException -> toolError("Server TTS requires authentication. Please log in.")
                is TtsGatewayException -> toolError(error.message ?: "TTS request failed")
                else -> toolError("TTS request failed: ${error.message ?: error}")
            }
        }
    }

    private suspend fun serverVoices(): ToolResult =
        runCatching {
            val voices = serverGateway.listVoices()
            val lines =
                buildList {
                    add("Available AI voices (${voices.size}):")
                    // At most 30 voices are listed, so with 45 voices the last line reads "... and
                    // 15 more". A voice whose type equals "cloned" in any letter case is tagged
                    // [cloned].
                    voices.take(30).forEach { voice ->
                        val label = if (voice.type.equals("cloned", ignoreCase = true)) " [cloned]" else ""
                        add("  - ${voice.name}$label: voice_id='${voice.id}'")
                    }
                    if (voices.size > 30) add("  ... and ${voices.size - 30} more")
                    add("")
                    add("Use voice_id with 'server_speak' action.")
                    // This emotion list is fixed text here and is not fetched from the server.
                    add("Emotions: angry, cheerful, sad, relaxed, surprised, calm, energetic, warm, bright")
                }.joinToString("\n")
            toolSuccess(lines)
        }.getOrElse { error ->
            when (error) {
                is TtsAuthRequiredException -> toolError("Requires authentication. Please log in.")
                is TtsGatewayException -> toolError(error.message ?: "Failed to fetch voices")
                else -> toolError("Voice list failed: ${error.message ?: error}")
            }
        }

    private suspend fun cloneVoice(arguments: JsonObject): ToolResult {
        // The name is checked before the sample, so a missing name is reported first. The audio
        // then comes from a recording file or from inline base64.
        val name = arguments.string("name")?.takeIf(String::isNotBlank) ?: return toolError("Missing 'name' parameter for clone_voice")
        val sample = loadAudioSample(arguments) ?: return toolError("Missing audio for clone_voice. Provide 'recording_id' or 'audio_base64'.")
        return runCatching {
            // The gateway returns the new voice, and its id is echoed back for use as voice_id in
            // server_speak.
            val voice = serverGateway.cloneVoice(name = name, audioBase64 = sample.base64, audioFormat = sample.format)
            toolSuccess("Voice '$name' cloned successfully! Voice ID: ${voice.id}. Use it with server_speak action: voice_id='${voice.id}'")
        }.getOrElse { error ->
            when (error) {
                is TtsAuthRequiredException -> toolError("Requires authentication. Please log in.")
                is TtsGatewayException -> toolError(error.message ?: "Clone failed")
                else -> toolError("Clone failed: ${error.message ?: error}")
            }
        }
    }

    private suspend fun deleteVoice(arguments: JsonObject): ToolResult {
        // Blank ids are rejected before any server call.
        val voiceId = arguments.string("voice_id")?.takeIf(String::isNotBlank) ?: return toolError("Missing 'voice_id' parameter for delete_voice")
        return runCatching {
            serverGateway.deleteVoice(voiceId)
            toolSuccess("Voice '$voiceId' deleted successfully.")
        }.getOrElse { error ->
            when (error) {
                is TtsAuthRequiredException -> toolError("Requires authentication. Please log in.")
                is TtsGatewayException -> toolError(error.message ?: "Delete failed")
                else -> toolError("Delete failed: ${error.message ?: error}")
            }
        }
    }

    private suspend fun saveAudio(arguments: JsonObject): ToolResult {
        // The optional name is passed through unchanged. A null from saveLastAudio is reported as
        // no generated audio being available yet.
        val target =
            serverAudioStore.saveLastAudio(arguments.string("name"))
                ?: return toolError("No audio to save. Use 'server_speak' first to generate audio.")
        return toolSuccess("Audio saved to: $target")
    }

    private suspend fun shareAudio(): ToolResult {
        // The last path must still exist on disk, so a path whose file was removed gives the same
        // "no audio" error as having no path at all.
        val path = serverAudioStore.lastAudioPath()?.takeIf { File(it).exists() }
            ?: return toolError("No audio to share. Use 'server_speak' first to generate audio.")
        // The result depends only on whether shareFile reported that it opened the share sheet.
        val shared = shareService.shareFile(path)
        return if (shared) {
            toolSuccess("Share sheet opened for audio file.")
        } else {
            toolError("Failed to open Android share sheet for audio file.")
        }
    }

    /**
     * Builds the clone sample from either a stored recording or inline base64. recording_id wins
     * whenever it is non-blank; if no directory holds a matching regular file, the result is null
     * with no fallback to audio_base64.
     */
    private fun loadAudioSample(arguments: JsonObject): AudioSample? {
        val recordingId = arguments.string("recording_id")?.trim().orEmpty()
        if (recordingId.isNotEmpty()) {
            // Only the bare file name is used, so the id cannot reach outside the recordings directories.
            val safeName = File(recordingId).name
            // Directories are tried in list order, and the first existing regular file wins. Its
            // bytes are base64-encoded, and its extension becomes the format, with "m4a" when it
            // has none.
            val file = recordingsDirectories.asSequence()
                .map { directory -> File(directory, safeName) }
                .firstOrNull { candidate -> candidate.exists() && candidate.isFile } ?: return null
            return AudioSample(
                base64 = Base64.getEncoder().encodeToString(file.readBytes()),
                format = file.extension.ifBlank { "m4a" },
            )
        }
        // Inline base64 is only trimmed, not decoded or checked, and a missing or blank
        // audio_format defaults to "m4a". When neither source is present the result is null, which
        // cloneVoice reports as missing audio.
        val base64 = arguments.string("audio_base64")?.trim().orEmpty()
        return if (base64.isNotEmpty()) {
            AudioSample(
                base64 = base64,
                format = arguments.string("audio_format")?.ifBlank { null } ?: "m4a",
            )
        } else {
            null
        }
    }

    /**
     * Splits on runs of whitespace after trimming and drops blank pieces, so "" counts 0 rather
     * than 1 and "  a   b " counts 2.
     */
    private fun String.wordCount(): Int = trim().split(Regex("\\s+")).filter(String::isNotBlank).size

    /**
     * Audio payload and its format label, passed together to ServerTtsGateway.cloneVoice.
     */
    private data class AudioSample(
        val base64: String,
        val format: String,
    )
}
