/*
 * Exposes local music playback to the agent as one tool named music. execute reads the action
 * argument, calls the matching MusicPlaybackService method, and turns the returned
 * MusicPlaybackSnapshot into a text block through playbackSummary; the search action lists
 * matching tracks instead. play first decides which source to hand the service: a URL or absolute
 * path as given, an existing file, or the first local search hit. Any exception raised while
 * handling an action is caught and reported as a tool error naming that action.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt

class MusicTool(
    private val playbackService: MusicPlaybackService
) : AndroidAgentTool {
    /**
     * The action enum lists the same seven values that execute dispatches on; query is shared by
     * play and search, and volume is read only by the volume action.
     */
    override val definition = ToolDefinition(
        name = "music",
        description = "Control local music playback on Android. Supports play, pause, next, previous, search, now_playing and volume.",
        parameters = ToolParameters(
            required = listOf("action"),
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("play", "pause", "next", "previous", "search", "now_playing", "volume")
                ),
                "query" to ToolProperty(
                    type = "string",
                    description = "Direct audio URL/file path or search query."
                ),
                "volume" to ToolProperty(
                    type = "number",
                    description = "Volume level 0.0 to 1.0."
                )
            )
        )
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        val action = arguments.string("action") ?: return toolError("Missing action")

        // Exceptions from the playback service become toolError results carrying the action name
        // and message rather than propagating to the caller.
        return runCatching {
            when (action) {
                "play" -> play(arguments.string("query"))
                "pause" -> formatPlayback(playbackService.pause(), prefix = "Paused")
                "next" -> formatPlayback(playbackService.next(), prefix = "Playing next track")
                "previous" -> formatPlayback(playbackService.previous(), prefix = "Playing previous track")
                "search" -> search(arguments.string("query"))
                "now_playing" -> nowPlaying()
                "volume" -> {
                    // This return leaves execute directly, so a volume action without a usable
                    // number never reaches setVolume.
                    val volume = arguments.double("volume") ?: return toolError("Missing volume")
                    formatPlayback(playbackService.setVolume(volume), prefix = "Volume updated")
                }
                else -> toolError("Unknown action: $action. Use: play, pause, next, previous, search, now_playing, volume")
            }
        }.getOrElse { error ->
            toolError("music($action): ${error.message ?: error}")
        }
    }

    private suspend fun play(query: String?): ToolResult {
        // An empty, blank or absent query resumes the current playback instead of starting a new
        // source.
        if (query.isNullOrBlank()) {
            return formatPlayback(playbackService.resume(), prefix = "Playback resumed")
        }

        // Resolution order: URL schemes and absolute paths pass through unchecked; other text is
        // tried as a file path, and only if no such file exists is it treated as a search query.
        val playableSource = if (looksLikeSource(query)) {
            query
        } else {
            val file = File(query)
            if (file.exists()) {
                query
            } else {
                val results = playbackService.search(query)
                if (results.isEmpty()) {
                    return toolSuccess(
                        "Music search for \"$query\":\nAndroid music playback is not connected to a streaming service. Provide a direct audio URL or local file path, or place audio files into the app documents/recordings folders."
                    )
                }
                // Only the first search hit is played; its source is passed to play like any
                // direct source.
                results.first().source
            }
        }

        return formatPlayback(playbackService.play(playableSource), prefix = "Playing")
    }

    private fun search(query: String?): ToolResult {
        // Unlike play, a blank query here is an error rather than a resume.
        val normalized = query?.trim().orEmpty()
        if (normalized.isEmpty()) {
            return toolError("Missing 'query' parameter for search")
        }

        val results = playbackService.search(normalized)
        if (results.isEmpty()) {
            return toolSuccess(
                "Music search for \"$normalized\":\nNo matching local tracks were found. Provide a direct audio URL or local file path to the play action."
            )
        }

        // Each hit gets a blank line, a 1-based numbered title with optional artist, album and
        // duration, then an indented source line, e.g. "2. Song — Band [Album] (duration)"
        // followed by "   Source: /music/song.mp3".
        val output = buildString {
            appendLine("Local music results for \"$normalized\":")
            results.forEachIndexed { index, result ->
                appendLine()
                append("${index + 1}. ${result.title}")
                result.artist?.let { append(" — $it") }
                result.album?.let { append(" [$it]") }
                result.durationSeconds?.let { append(" (${formatDuration(it)})") }
                appendLine()
                append("   Source: ${result.source}")
            }
        }
        return toolSuccess(output)
    }

    private fun nowPlaying(): ToolResult {
        val snapshot = playbackService.nowPlaying() ?: return toolSuccess("Nothing is playing.")
        return toolSuccess(playbackSummary("Now Playing", snapshot))
    }

    private fun formatPlayback(snapshot: MusicPlaybackSnapshot, prefix: String): ToolResult {
        return toolSuccess(playbackSummary(prefix, snapshot))
    }

    private fun playbackSummary(prefix: String, snapshot: MusicPlaybackSnapshot): String {
        return buildString {
            appendLine("$prefix:")
            appendLine("Title: ${snapshot.title}")
            appendLine("Source: ${snapshot.source}")
            appendLine("State: ${snapshot.state}")
            append("Position: ${formatDuration(snapshot.positionSeconds)}")
            snapshot.durationSeconds?.let { append(" / ${formatDuration(it)}") }
            append('\n')
            // Volume is held as a fraction and shown as a rounded percentage, so 0.457 prints as
            // 46%.
            appendLine("Volume: ${(snapshot.volume * 100.0).roundToInt()}%")
            append("Playlist: ${snapshot.playlistIndex}/${snapshot.playlistSize}")
        }
    }

    /**
     * Prefix checks are case-sensitive; anything else, including relative paths, falls through to
     * the file and search checks in play.
     */
    private fun looksLikeSource(value: String): Boolean {
        return value.startsWith("http://") ||
            value.startsWith("https://") ||
            value.startsWith("file://") ||
            value.startsWith("content://") ||
            value.startsWith("/")
    }
}
