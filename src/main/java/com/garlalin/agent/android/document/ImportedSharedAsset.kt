/*
 * Describes a file by name, path and size, plus optional MIME type, duration and thumbnail bytes.
 */
package com.garlalin.agent.android.document

data class ImportedSharedAsset(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val mimeType: String?,
    val durationSeconds: Double? = null,
    val thumbnailData: ByteArray? = null,
)
