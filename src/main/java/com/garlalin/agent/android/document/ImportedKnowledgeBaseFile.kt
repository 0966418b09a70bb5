/*
 * Carries a file's name, raw bytes, optional MIME type and byte size.
 */
package com.garlalin.agent.android.document

data class ImportedKnowledgeBaseFile(
    val name: String,
    val bytes: ByteArray,
    val mimeType: String?,
    val sizeBytes: Long,
)
