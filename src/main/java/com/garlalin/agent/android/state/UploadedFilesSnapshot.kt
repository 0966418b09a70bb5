/*
 * Groups the entries listed at one path with a total byte count.
 */
package com.garlalin.agent.android.state

data class UploadedFilesSnapshot(
    val currentPath: String,
    val totalBytes: Long,
    val items: List<UploadedFileEntry>,
)
