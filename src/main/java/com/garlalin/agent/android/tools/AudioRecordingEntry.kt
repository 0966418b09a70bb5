/*
 * Describes one stored recording by id, file path, byte size and creation time.
 */
package com.garlalin.agent.android.tools

data class AudioRecordingEntry(
    val id: String,
    val path: String,
    val sizeBytes: Long,
    val createdAtMillis: Long,
)
