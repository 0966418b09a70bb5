/*
 * Implements MusicPlaybackService so that every playback control throws, while search and
 * nowPlaying return empty results instead of failing.
 */
package com.garlalin.agent.android.tools

class NoOpMusicPlaybackService : MusicPlaybackService {
    /**
     * error() throws IllegalStateException with this message, so callers of play, resume, pause,
     * next, previous or setVolume must expect an exception rather than a snapshot.
     */
    override suspend fun play(source: String): MusicPlaybackSnapshot = error("Music playback is unavailable in this runtime.")

    override suspend fun resume(): MusicPlaybackSnapshot = error("Music playback is unavailable in this runtime.")

    override suspend fun pause(): MusicPlaybackSnapshot = error("Music playback is unavailable in this runtime.")

    override suspend fun next(): MusicPlaybackSnapshot = error("Music playback is unavailable in this runtime.")

    override suspend fun previous(): MusicPlaybackSnapshot = error("Music playback is unavailable in this runtime.")

    override suspend fun setVolume(level: Double): MusicPlaybackSnapshot = error("Music playback is unavailable in this runtime.")

    /**
     * The query is ignored; these two non-suspending reads report nothing with an empty list and
     * null.
     */
    override fun search(query: String): List<MusicSearchResult> = emptyList()

    override fun nowPlaying(): MusicPlaybackSnapshot? = null
}
