/*
 * Describes one uploaded file or directory by path, size, modification time and extension.
 */
package com.garlalin.agent.android.state

import java.time.Instant

data class UploadedFileEntry(
    val name: String,
    val relativePath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedAt: Instant,
    val extension: String,
)
