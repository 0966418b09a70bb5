/*
 * Connects a suspending import call to an activity-result document picker. bind stores the
 * application context and the picker launcher. importDocuments creates or joins a single pending
 * deferred under the mutex and opens the picker. onDocumentsResult then copies each chosen URI
 * into app storage on the IO dispatcher and completes that deferred with message blocks or null.
 * unbind releases any waiting caller with null, so callers that overlap while a request is open
 * share one picker result.
 */
package com.garlalin.agent.android.document

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultLauncher
import com.garlalin.agent.android.core.model.MessageContentBlock
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DocumentImportCoordinator : ComposerDocumentImportRequester {
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var openDocumentsLauncher: ActivityResultLauncher<Array<String>>? = null

    /**
     * Holds the single picker request still in flight. It is replaced under the mutex in
     * importDocuments but cleared outside it, in the result and unbind paths.
     */
    private var pendingRequest: CompletableDeferred<List<MessageContentBlock>?>? = null

    fun bind(
        context: Context,
        openDocumentsLauncher: ActivityResultLauncher<Array<String>>
    ) {
        appContext = context.applicationContext
        this.openDocumentsLauncher = openDocumentsLauncher
    }

    /**
     * Only the launcher currently bound can clear the binding, so unbinding an older launcher
     * leaves a newer binding in place. A caller still waiting receives null.
     */
    fun unbind(openDocumentsLauncher: ActivityResultLauncher<Array<String>>) {
        if (this.openDocumentsLauncher === openDocumentsLauncher) {
            this.openDocumentsLauncher = null
            appContext = null
            pendingRequest?.complete(null)
            pendingRequest = null
        }
    }

    /**
     * Receives the picker's chosen URIs. If no context is bound or no request is pending, nothing
     * is copied and any request found is completed with null.
     */
    fun onDocumentsResult(uris: List<Uri>) {
        val context = appContext
        val request = pendingRequest
        if (context == null || request == null) {
            request?.complete(null)
            pendingRequest = null
            return
        }
        scope.launch {
            // A URI whose import throws or returns null is dropped. If every URI is dropped, the
            // caller gets null rather than an empty list.
            val blocks = uris.mapNotNull { uri ->
                runCatching { importUri(context, uri) }
                    .getOrNull()
                    ?.let(ComposerDocumentImportMapper::toMessageBlock)
            }
            request.complete(blocks.ifEmpty { null })
            pendingRequest = null
        }
    }

    /**
     * Returns null when no launcher is bound. A failure to launch completes the shared request
     * exceptionally, so await rethrows it to every waiter.
     */
    override suspend fun importDocuments(): List<MessageContentBlock>? {
        val request = mutex.withLock {
            val existing = pendingRequest
            // The pair's second value records whether this call created the request and therefore
            // has to open the picker itself.
            if (existing != null && !existing.isCompleted) {
                return@withLock existing to false
            }
            val created = CompletableDeferred<List<MessageContentBlock>?>()
            pendingRequest = created
            created to true
        }
        val sharedRequest = request.first
        if (request.second) {
            val launcher = openDocumentsLauncher
            if (launcher == null) {
                pendingRequest = null
                sharedRequest.complete(null)
                return null
            }
            runCatching {
                launcher.launch(arrayOf("*/*"))
            }.onFailure { throwable ->
                sharedRequest.completeExceptionally(throwable)
            }
        }
        return sharedRequest.await()
    }

    private fun importUri(context: Context, uri: Uri): ImportedComposerDocument? {
        val metadata = queryMetadata(context, uri)
        val mimeType = context.contentResolver.getType(uri) ?: metadata.mimeType
        // The name falls back from the provider's display name, to the URI's last path segment, to
        // "attachment".
        val displayName = metadata.displayName ?: uri.lastPathSegment ?: "attachment"
        val sanitizedName = sanitizeFileName(displayName)
        val isAudio = ComposerDocumentImportMapper.looksLikeAudio(sanitizedName, mimeType)
        val targetFile = resolveTargetFile(
            context = context,
            displayName = sanitizedName,
            mimeType = mimeType,
            isAudio = isAudio
        )
        // A provider that returns no stream yields null, and onDocumentsResult drops that URI.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        inputStream.use { stream ->
            val bytes = stream.readBytes()
            targetFile.parentFile?.mkdirs()
            targetFile.writeBytes(bytes)
            // The size comes from the written file's length, then the provider's reported size,
            // then the number of bytes read.
            val sizeBytes = targetFile.length()
                .takeIf { it > 0L }
                ?: metadata.sizeBytes
                ?: bytes.size.toLong()
            // An unreadable duration leaves it unknown; the attachment is still imported.
            val durationSeconds = if (isAudio) runCatching { readAudioDurationSeconds(targetFile) }.getOrNull() else null
            val storedPath = if (isAudio) {
                targetFile.absolutePath
            } else {
                "uploads/${targetFile.name}"
            }
            return ImportedComposerDocument(
                name = sanitizedName,
                path = storedPath,
                sizeBytes = sizeBytes,
                mimeType = mimeType,
                durationSeconds = durationSeconds
            )
        }
    }

    /**
     * Reads the display name and size from the first row only. A missing column or a null size
     * gives null. A null cursor or an empty result gives null for both.
     */
    private fun queryMetadata(context: Context, uri: Uri): DocumentMetadata {
        val resolver = context.contentResolver
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst()) {
                return DocumentMetadata(
                    displayName = displayNameIndex.takeIf { it >= 0 }?.let(cursor::getString),
                    sizeBytes = sizeIndex.takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong),
                    mimeType = resolver.getType(uri)
                )
            }
        }
        return DocumentMetadata(
            displayName = null,
            sizeBytes = null,
            mimeType = resolver.getType(uri)
        )
    }

    private fun resolveTargetFile(
        context: Context,
        displayName: String,
        mimeType: String?,
        isAudio: Boolean
    ): File {
        val rootDirectory = if (isAudio) {
            File(context.filesDir, "Recordings/imported")
        } else {
            File(context.filesDir, "workspace/uploads")
        }
        rootDirectory.mkdirs()
        // For example, "report.final.pdf" yields the extension "pdf" and the base "report.final".
        // A name with no dot, such as "notes" with text/plain, takes its extension from the MIME
        // type and becomes "notes_<8 chars>.txt".
        val extension = displayName.substringAfterLast('.', missingDelimiterValue = "")
            .ifBlank { defaultExtensionForMimeType(mimeType, isAudio) }
        val baseName = displayName.substringBeforeLast('.', displayName)
            .ifBlank { if (isAudio) "audio" else "file" }
            .let(::sanitizeFileName)
        val safeExtension = sanitizeFileName(extension)
        // Eight characters from a random UUID keep repeated imports of the same name from
        // overwriting each other.
        val suffix = UUID.randomUUID().toString().take(8)
        val fileName = if (safeExtension.isBlank()) {
            "${baseName}_$suffix"
        } else {
            "${baseName}_$suffix.$safeExtension"
        }
        return File(rootDirectory, fileName)
    }

    private fun defaultExtensionForMimeType(mimeType: String?, isAudio: Boolean): String {
        // The MIME type is lowercased with Locale.ROOT so matching does not depend on the device
        // locale.
        return when (mimeType?.lowercase(Locale.ROOT)) {
            "application/pdf" -> "pdf"
            "application/json" -> "json"
            "text/plain" -> "txt"
            "audio/mpeg" -> ""
            "audio/aac" -> ""
            "audio/mp4", "audio/x-m4a" -> ""
            "audio/wav", "audio/x-wav" -> "wav"
            else -> if (isAudio) "" else ""
        }
    }

    /**
     * Applies the same character rule as the PDF exporter, but a blank result becomes
     * "attachment".
     */
    private fun sanitizeFileName(raw: String): String {
        return raw.trim()
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_')
            .ifBlank { "attachment" }
    }

    private fun readAudioDurationSeconds(file: File): Double? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // The duration metadata is a string of milliseconds, so "90500" becomes 90.5 seconds.
            // A missing or non-numeric value gives null.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.let { it / 1000.0 }
        } finally {
            // Failures while releasing the retriever are ignored.
            runCatching { retriever.release() }
        }
    }
}
