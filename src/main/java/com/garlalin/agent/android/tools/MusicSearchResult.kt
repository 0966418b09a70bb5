/*
 * One search hit; artist, album and duration default to null when omitted.
 */
package com.garlalin.agent.android.tools

data class MusicSearchResult(
    val source: String,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val durationSeconds: Double? = null,
)
