/*
 * Holds a document's optional name, byte size and MIME type; each may be null.
 */
package com.garlalin.agent.android.document

internal data class DocumentMetadata(
    val displayName: String?,
    val sizeBytes: Long?,
    val mimeType: String?,
)
