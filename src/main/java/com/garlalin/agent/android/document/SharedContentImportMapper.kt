/*
 * Turns one imported shared asset into a single message content block, checking for image, then
 * video, then audio, and falling back to a generic file block. The image and video checks accept
 * either a matching MIME prefix or a known file extension, compared case-insensitively.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.MessageContentBlock

internal object SharedContentImportMapper {
	fun toMessageBlock(asset: ImportedSharedAsset): MessageContentBlock {
		// A null or blank MIME type falls back to the generic binary type, and only image blocks
		// use this value.
		val safeMimeType = asset.mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
		// Clamps the size to the Int range, so a negative size becomes 0 and 3,000,000,000 bytes
		// becomes 2147483647.
		val safeSize = asset.sizeBytes.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
		// Branch order settles overlaps: a name ending in .jpg with MIME type video/mp4 becomes an
		// image block.
		return when {
			looksLikeImage(asset.name, asset.mimeType) -> {
				MessageContentBlock.ImagePath(
					path = asset.path,
					mimeType = safeMimeType
				)
			}
			looksLikeVideo(asset.name, asset.mimeType) -> {
				MessageContentBlock.Video(
					path = asset.path,
					thumbnailData = asset.thumbnailData ?: ByteArray(0),
					durationSeconds = asset.durationSeconds ?: 0.0
				)
			}
			ComposerDocumentImportMapper.looksLikeAudio(asset.name, asset.mimeType) -> {
				MessageContentBlock.Audio(
					path = asset.path,
					durationSeconds = asset.durationSeconds ?: 0.0,
					transcription = null
				)
			}
			else -> {
				MessageContentBlock.File(
					name = asset.name,
					path = asset.path,
					size = safeSize
				)
			}
		}
	}

	fun looksLikeImage(name: String, mimeType: String?): Boolean {
		val normalizedMime = mimeType?.lowercase().orEmpty()
		if (normalizedMime.startsWith("image/")) return true
		// A name without a dot yields an empty extension that matches nothing, and only the last
		// dot counts, so archive.tar.gz gives gz.
		val extension = name.substringAfterLast('.', "").lowercase()
		return extension in imageExtensions
	}

	fun looksLikeVideo(name: String, mimeType: String?): Boolean {
		val normalizedMime = mimeType?.lowercase().orEmpty()
		if (normalizedMime.startsWith("video/")) return true
		val extension = name.substringAfterLast('.', "").lowercase()
		return extension in videoExtensions
	}
}

internal val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

internal val videoExtensions = setOf("mp4", "m4v", "mov")
