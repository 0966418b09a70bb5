/*
 * Pairs a saved recording's metadata with its raw audio bytes.
 */
package com.garlalin.agent.android.tools

data class AudioRecordingBlob(
    val entry: AudioRecordingEntry,
    val bytes: ByteArray,
)
