/*
 * Controls music playback through a nullable current snapshot, synchronous search, and suspending
 * commands that each return the resulting snapshot.
 */
package com.garlalin.agent.android.tools

interface MusicPlaybackService {
    fun nowPlaying(): MusicPlaybackSnapshot?

    fun search(query: String): List<MusicSearchResult>

    suspend fun play(source: String): MusicPlaybackSnapshot

    suspend fun pause(): MusicPlaybackSnapshot

    suspend fun resume(): MusicPlaybackSnapshot

    suspend fun next(): MusicPlaybackSnapshot

    suspend fun previous(): MusicPlaybackSnapshot

    suspend fun setVolume(level: Double): MusicPlaybackSnapshot
}
