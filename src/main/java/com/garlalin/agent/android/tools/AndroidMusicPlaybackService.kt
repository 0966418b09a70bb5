/*
 * Plays audio through one MediaPlayer at a time and keeps an in-memory playlist of every source
 * played, so next and previous can step through it. play finds or appends the track under a lock,
 * prepares a new player on the IO dispatcher outside the lock, then swaps it in under the lock and
 * releases the old one. All mutable fields are guarded by lock. pause, resume, setVolume and
 * snapshot throw IllegalStateException until a play has succeeded. search walks the configured
 * roots on disk and touches neither the playlist nor the player.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidMusicPlaybackService(
    private val context: Context,
    private val searchRoots: List<File>,
) : MusicPlaybackService {
    /**
     * Guards player, playlist, currentIndex and the current title, source and volume; it is held
     * only briefly, never across the blocking prepare.
     */
    private val lock = Any()
    private var player: MediaPlayer? = null
    private var playlist: MutableList<MusicSearchResult> = mutableListOf()
    /**
     * Zero-based position in playlist, or -1 until the first play.
     */
    private var currentIndex: Int = -1
    private var currentTitle: String = ""
    private var currentSource: String = ""
    /**
     * Kept across tracks so each newly prepared player starts at the last level set.
     */
    private var currentVolume: Double = 1.0

    override suspend fun play(source: String): MusicPlaybackSnapshot {
        val track =
            synchronized(lock) {
                // Sources in playlist are unique because a new entry is appended only when this
                // lookup misses, so replaying a known source just moves the index back to it.
                val existingIndex = playlist.indexOfFirst { it.source == source }
                if (existingIndex >= 0) {
                    currentIndex = existingIndex
                    playlist[existingIndex]
                } else {
                    val result = MusicSearchResult(source = source, title = titleFromSource(source))
                    playlist += result
                    currentIndex = playlist.lastIndex
                    result
                }
            }
        // Preparation can block on disk or network, so it runs outside the lock, and the old
        // player keeps playing until the new one is ready.
        val mediaPlayer = createPreparedPlayer(source)
        synchronized(lock) {
            releasePlayerLocked()
            mediaPlayer.start()
            player = mediaPlayer
            currentTitle = track.title
            currentSource = source
        }
        return snapshot("playing")
    }

    override suspend fun pause(): MusicPlaybackSnapshot {
        synchronized(lock) {
            val activePlayer = player ?: throw IllegalStateException("No audio is currently playing.")
            if (activePlayer.isPlaying) {
                activePlayer.pause()
            }
        }
        return snapshot("paused")
    }

    override suspend fun resume(): MusicPlaybackSnapshot {
        synchronized(lock) {
            val activePlayer = player ?: throw IllegalStateException("No audio is currently playing.")
            if (!activePlayer.isPlaying) {
                activePlayer.start()
            }
        }
        return snapshot("playing")
    }

    override suspend fun next(): MusicPlaybackSnapshot {
        val nextSource =
            synchronized(lock) {
                if (playlist.isEmpty()) {
                    throw IllegalArgumentException("No playlist. Play a track first.")
                }
                // The source picked here is handed to play, which finds it again in the
                // unique-source playlist and leaves the index on this same entry.
                currentIndex = (currentIndex + 1) floorMod playlist.size
                playlist[currentIndex].source
            }
        return play(nextSource)
    }

    override suspend fun previous(): MusicPlaybackSnapshot {
        val previousSource =
            synchronized(lock) {
                if (playlist.isEmpty()) {
                    throw IllegalArgumentException("No playlist. Play a track first.")
                }
                // At index 0, or at -1 before any selection, this wraps to the last entry; with
                // three tracks, index 0 becomes 2.
                currentIndex = if (currentIndex <= 0) playlist.lastIndex else currentIndex - 1
                playlist[currentIndex].source
            }
        return play(previousSource)
    }

    override suspend fun setVolume(level: Double): MusicPlaybackSnapshot {
        val clamped = level.coerceIn(0.0, 1.0)
        synchronized(lock) {
            // Volume is stored before the player check, so a level set while nothing plays still
            // throws but is applied to the next prepared player.
            currentVolume = clamped
            val activePlayer = player ?: throw IllegalStateException("No audio is currently playing.")
            activePlayer.setVolume(clamped.toFloat(), clamped.toFloat())
        }
        // A missing player already threw above, so currentState here yields playing or paused,
        // never stopped.
        return snapshot(currentState())
    }

    override fun search(query: String): List<MusicSearchResult> {
        val normalizedQuery = query.lowercase()
        // The sequence is lazy, so take(20) stops walking directories once 20 matches are found;
        // missing roots are skipped, and matching is case-insensitive on the file name without its
        // extension.
        return searchRoots.asSequence()
            .filter { it.exists() }
            .flatMap { root ->
                root.walkTopDown()
                    .filter { file ->
                        file.isFile && file.extension.lowercase() in AUDIO_EXTENSIONS
                    }.map { file ->
                        MusicSearchResult(
                            source = file.absolutePath,
                            title = file.nameWithoutExtension,
                        )
                    }
            }.filter { result ->
                result.title.lowercase().contains(normalizedQuery)
            }.take(20)
            .toList()
    }

    /**
     * Unlike snapshot, this returns null instead of throwing when there is no player, and it reads
     * the state from the player rather than taking it from the caller.
     */
    override fun nowPlaying(): MusicPlaybackSnapshot? =
        synchronized(lock) {
            val activePlayer = player ?: return@synchronized null
            // Position and duration are converted from milliseconds, and a duration of 0 or less,
            // as MediaPlayer reports when it is unknown, becomes null. playlistIndex is one-based,
            // so index 2 shows as 3 and -1 shows as 0.
            MusicPlaybackSnapshot(
                source = currentSource,
                title = currentTitle,
                state = if (activePlayer.isPlaying) "playing" else "paused",
                positionSeconds = activePlayer.currentPosition / 1000.0,
                durationSeconds =
                    activePlayer.duration
                        .takeIf { it > 0 }
                        ?.let { it / 1000.0 },
                volume = currentVolume,
                playlistIndex = if (currentIndex >= 0) currentIndex + 1 else 0,
                playlistSize = playlist.size,
            )
        }

    private suspend fun createPreparedPlayer(source: String): MediaPlayer =
        withContext(Dispatchers.IO) {
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
            )
            when {
                source.startsWith("content://") -> mediaPlayer.setDataSource(context, Uri.parse(source))
                source.startsWith("http://") || source.startsWith("https://") -> mediaPlayer.setDataSource(source)
                source.startsWith("file://") -> mediaPlayer.setDataSource(source)
                else -> mediaPlayer.setDataSource(source)
            }
            mediaPlayer.isLooping = false
            // prepare is synchronous, so this coroutine blocks on the IO dispatcher until the
            // source is ready or an exception is thrown.
            mediaPlayer.prepare()
            // Applies the stored volume so that a new track does not start at full level.
            mediaPlayer.setVolume(currentVolume.toFloat(), currentVolume.toFloat())
            mediaPlayer.setOnCompletionListener {
                synchronized(lock) {
                    if (playlist.isNotEmpty() && currentIndex in playlist.indices && currentIndex == playlist.lastIndex) {
                    }
                }
            }
            mediaPlayer
        }

    /**
     * Builds the result for play, pause, resume and setVolume, using the state label the caller
     * passes, and throws if no player exists.
     */
    private fun snapshot(state: String): MusicPlaybackSnapshot =
        synchronized(lock) {
            val activePlayer = player ?: throw IllegalStateException("No audio is currently playing.")
            MusicPlaybackSnapshot(
                source = currentSource,
                title = currentTitle,
                state = state,
                positionSeconds = activePlayer.currentPosition / 1000.0,
                durationSeconds =
                    activePlayer.duration
                        .takeIf { it > 0 }
                        ?.let { it / 1000.0 },
                volume = currentVolume,
                playlistIndex = if (currentIndex >= 0) currentIndex + 1 else 0,
                playlistSize = playlist.size,
            )
        }

    private fun currentState(): String =
        synchronized(lock) {
            when {
                player == null -> "stopped"
                player?.isPlaying == true -> "playing"
                else -> "paused"
            }
        }

    // Caller must hold the lock.
    private fun releasePlayerLocked() {
        // stop can throw when the player is in a state that does not allow stopping, so it is
        // wrapped, and release still runs afterwards.
        player?.let { runCatching { it.stop() } }
        player?.release()
        player = null
    }

    /**
     * Keeps the last path segment for either '/' or the platform separator and drops the
     * extension, so "/music/Song.mp3" becomes "Song". A blank result, such as for a source ending
     * in '/', becomes "Track " plus eight characters of a random UUID.
     */
    private fun titleFromSource(source: String): String =
        source
            .substringAfterLast('/')
            .substringAfterLast(java.io.File.separatorChar)
            .substringBeforeLast('.')
            .ifBlank { "Track ${UUID.randomUUID().toString().take(8)}" }
}
