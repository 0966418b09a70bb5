/*
 * Copies content that another app shares through SEND or SEND_MULTIPLE into this app's private
 * storage, and turns it into message blocks together with any shared text. import runs on the IO
 * dispatcher. It collects every stream URI from the extras and the clip data, and passes each URI
 * to importUri. importUri reads the provider metadata, copies the bytes into a category folder
 * under a unique name, and reads the duration or a thumbnail for media files. Each resulting
 * ImportedSharedAsset is mapped by SharedContentImportMapper.toMessageBlock.
 */
package com.garlalin.agent.android.document

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import com.garlalin.agent.android.core.model.MessageContentBlock

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles inbound `Intent.ACTION_SEND` / `ACTION_SEND_MULTIPLE` shares
 * from other Android apps.
 *
 * Anything other than SEND/SEND_MULTIPLE returns null.
 */
class AndroidSharedContentImportService(
    private val context: Context,
) : SharedContentImportService {

    override suspend fun import(intent: Intent?): List<MessageContentBlock>? =
        withContext(Dispatchers.IO) {
            if (intent == null) return@withContext null
            val action = intent.action ?: return@withContext null
            if (
                action != Intent.ACTION_SEND &&
                action != Intent.ACTION_SEND_MULTIPLE
            ) {
                return@withContext null
            }

            val blocks = mutableListOf<MessageContentBlock>()

            // Plain-text share becomes a Text block.
            intent
                .getStringExtra(Intent.EXTRA_TEXT)
                ?.takeIf { it.isNotBlank() }
                ?.let { blocks += MessageContentBlock.Text(it.trim()) }

            // The intent's type covers the whole share, so each URI uses it only as the last MIME
            // fallback, after the resolver and the queried metadata.
            val mimeHint = intent.type
            val streamUris = extractStreamUris(intent)
            for (uri in streamUris) {
                // runCatching turns any read, write or media failure into null, so one bad URI
                // skips only itself. A null from importUri, meaning no input stream, is skipped
                // the same way.
                val imported = runCatching {
                    importUri(uri, mimeHint)
                }.getOrNull()
                imported
                    ?.let { SharedContentImportMapper.toMessageBlock(it) }
                    ?.let { blocks += it }
            }

            // Returns null instead of an empty list, for example when the text is blank and every
            // URI failed.
            blocks.takeIf { it.isNotEmpty() }
        }

    /**
     * Collect every URI the share Intent exposes: a single `EXTRA_STREAM`
     * Uri, an `EXTRA_STREAM` list, and the items of `clipData`.
     */
    @Suppress("DEPRECATION")
    private fun extractStreamUris(intent: Intent): List<Uri> {
        // The insertion-ordered set keeps the first-seen order. It drops a URI that appears in
        // both EXTRA_STREAM and clipData, so the same content is not copied twice.
        val collected = linkedSetOf<Uri>()
        (intent.extras?.get(Intent.EXTRA_STREAM) as? Uri)?.let(collected::add)
        // EXTRA_STREAM is read again as a list for SEND_MULTIPLE. A value can match only one of
        // the two casts, and list entries that are not Uri are ignored.
        intent.extras
            ?.get(Intent.EXTRA_STREAM)
            ?.let { raw ->
                (raw as? java.util.ArrayList<*>)?.forEach { entry ->
                    (entry as? Uri)?.let(collected::add)
                }
            }
        // Clip items without a URI, such as text-only items, yield null here and are skipped.
        intent.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index)?.uri?.let(collected::add)
            }
        }
        return collected.toList()
    }

    private fun importUri(uri: Uri, mimeHint: String?): ImportedSharedAsset? {
        val metadata = queryMetadata(uri)
        // MIME precedence is the resolver's type, then the metadata's type, then the intent-wide
        // hint.
        val mimeType = context.contentResolver.getType(uri) ?: metadata.mimeType ?: mimeHint
        // The name falls back from the provider's display name to the URI's last path segment,
        // then to "attachment". It is then reduced to letters, digits, dot, underscore and hyphen.
        val name = sanitizeFileName(
            metadata.displayName
                ?: uri.lastPathSegment
                ?: "attachment",
        )
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // The whole stream is read into one byte array before anything is written, so a large
        // share is held in memory in full.
        val bytes = input.use { it.readBytes() }
        val targetFile = resolveTargetFile(name, mimeType)
        targetFile.parentFile?.mkdirs()
        targetFile.writeBytes(bytes)
        // Size prefers the copied file's length, then the provider's reported size, then the byte
        // count. An empty file therefore reports the metadata size if known, else 0.
        val sizeBytes = targetFile.length().takeIf { it > 0L }
            ?: metadata.sizeBytes
            ?: bytes.size.toLong()
        // Duration is read only for video or audio, and a thumbnail is made only for video. A
        // throw from either step drops this URI through import's runCatching.
        val durationSeconds =
            when {
                SharedContentImportMapper.looksLikeVideo(name, mimeType) ||
                    ComposerDocumentImportMapper.looksLikeAudio(name, mimeType) ->
                    readMediaDurationSeconds(targetFile)
                else -> null
            }
        val thumbnailData =
            when {
                SharedContentImportMapper.looksLikeVideo(name, mimeType) ->
                    createVideoThumbnail(targetFile)
                else -> null
            }

        return ImportedSharedAsset(
            name = name,
            path =
                when {
                    // Images, videos and audio keep the copy's absolute path. Anything else gets a
                    // path relative to the workspace folder; for example, report.pdf stored in
                    // workspace/uploads as report_1a2b3c4d.pdf becomes
                    // "uploads/report_1a2b3c4d.pdf".
                    SharedContentImportMapper.looksLikeImage(name, mimeType) ->
                        targetFile.absolutePath

                    SharedContentImportMapper.looksLikeVideo(name, mimeType) ->
                        targetFile.absolutePath

                    ComposerDocumentImportMapper.looksLikeAudio(name, mimeType) ->
                        targetFile.absolutePath
                    else -> "uploads/${targetFile.name}"
                },
            sizeBytes = sizeBytes,
            mimeType = mimeType,
            durationSeconds = durationSeconds,
            thumbnailData = thumbnailData,
        )
    }

    /**
     * A null cursor, an empty cursor or a missing column leaves that field null. mimeType always
     * comes from resolver.getType.
     */
    private fun queryMetadata(uri: Uri): SharedDocumentMetadata {
        val resolver = context.contentResolver
        resolver.query(
            uri,
            arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Only the first row is read. An index of -1 means the provider lacks that column, and
            // the isNull check keeps an unknown size null.
            if (cursor.moveToFirst()) {
                return SharedDocumentMetadata(
                    displayName = nameIndex.takeIf { it >= 0 }?.let(cursor::getString),
                    sizeBytes = sizeIndex.takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong),
                    mimeType = resolver.getType(uri),
                )
            }
        }
        return SharedDocumentMetadata(displayName = null, sizeBytes = null, mimeType = resolver.getType(uri))
    }

    private fun resolveTargetFile(
        name: String,
        mimeType: String?,
    ): File {
        // Video is tested before audio, so a name matching both goes under Videos/shared. Images
        // and all other files share workspace/uploads.
        val isImage = SharedContentImportMapper.looksLikeImage(name, mimeType)
        val isVideo = SharedContentImportMapper.looksLikeVideo(name, mimeType)
        val isAudio = ComposerDocumentImportMapper.looksLikeAudio(name, mimeType)
        val targetDirectory =
            when {
                isVideo -> File(context.filesDir, "Videos/shared")
                isAudio -> File(context.filesDir, "Recordings/imported")
                else -> File(context.filesDir, "workspace/uploads")
            }
        targetDirectory.mkdirs()

        // The extension comes from the text after the name's last dot. With no dot, the MIME type
        // supplies it; for example, "photo" with image/png gives "png".
        val requestedExtension =
            name.substringAfterLast('.', "")
                .ifBlank { defaultExtensionForMimeType(mimeType, isImage, isVideo, isAudio) }
        // Without a dot the whole name is the base. A name like ".hidden" has a blank base and
        // becomes "attachment_xxxxxxxx.hidden".
        val baseName = name.substringBeforeLast('.', name).ifBlank { "attachment" }
        val safeBaseName = sanitizeFileName(baseName)
        val extension = sanitizeFileName(requestedExtension)
        // Eight characters of a random UUID are appended, so repeated shares of the same name do
        // not overwrite earlier copies.
        val uniqueName =
            if (extension.isBlank()) {
                "${safeBaseName}_${UUID.randomUUID().toString().take(8)}"
            } else {
                "${safeBaseName}_${UUID.randomUUID().toString().take(8)}.$extension"
            }
        return File(targetDirectory, uniqueName)
    }

    private fun defaultExtensionForMimeType(
        mimeType: String?,
        isImage: Boolean,
        isVideo: Boolean,
        isAudio: Boolean,
    ): String {
        // A missing or wildcard subtype ("image/*" etc.) has no concrete
        // extension, so fall back to a per-category default below.
        val subtype = mimeType?.substringAfter('/')?.lowercase().orEmpty()
        val isWildcard = subtype.isBlank() || subtype == "*"
        // A concrete subtype is looked up in Android's MimeTypeMap first. If that finds nothing,
        // the raw subtype is used, so audio/x-foo gives "x-foo".
        if (!isWildcard) {
            MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
            return subtype
        }
        // A missing or wildcard type falls back to a per-category default, and non-media files get
        // "".
        return when {
            isImage -> "jpg"
            isVideo -> "mp4"
            isAudio -> "m4a"
            else -> ""
        }
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
     * and edge underscores are trimmed. For example, "My Photo (1).jpg" becomes
     * "My_Photo__1_.jpg", and a result that ends up blank becomes "attachment".
     */
    private fun sanitizeFileName(raw: String): String {
        val normalized =
            raw.trim()
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .trim('_')
        return normalized.ifBlank { "attachment" }
    }

    /**
     * The duration metadata is in milliseconds, so "90500" becomes 90.5 seconds. A missing or
     * non-numeric value gives null.
     */
    private fun readMediaDurationSeconds(file: File): Double? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.div(1000.0)
        } finally {
            // release is wrapped so that a failure while releasing cannot replace the result or an
            // exception already thrown.
            runCatching { retriever.release() }
        }
    }

    private fun createVideoThumbnail(file: File): ByteArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // The frame is taken at time zero, using the nearest sync frame. If no frame can be
            // decoded, the result is null.
            val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            // The frame is encoded as a JPEG at quality 85 into an in-memory byte array.
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
                stream.toByteArray()
            }
        } finally {
            runCatching { retriever.release() }
        }
    }
}
