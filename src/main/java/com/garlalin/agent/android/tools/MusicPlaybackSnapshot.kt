/*
 * Immutable record of one playback reading: track, state, position, volume and playlist place;
 * only duration may be omitted, and it defaults to null.
 */
package com.garlalin.agent.android.tools

data class MusicPlaybackSnapshot(
    val source: String,
    val title: String,
    val state: String,
    val positionSeconds: Double,
    val durationSeconds: Double? = null,
    val volume: Double,
    val playlistIndex: Int,
    val playlistSize: Int,
)
