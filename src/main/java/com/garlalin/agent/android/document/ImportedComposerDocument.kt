/*
 * Describes a file by name, path and size, with optional MIME type and duration.
 */
package com.garlalin.agent.android.document

data class ImportedComposerDocument(
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val mimeType: String?,
    val durationSeconds: Double? = null,
)
