/*
 * Holds a shared document's optional display name, byte size and MIME type.
 */
package com.garlalin.agent.android.document

internal data class SharedDocumentMetadata(
	val displayName: String?,
	val sizeBytes: Long?,
	val mimeType: String?
)
