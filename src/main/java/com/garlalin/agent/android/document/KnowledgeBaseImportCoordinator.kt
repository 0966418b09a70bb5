/*
 * Lets suspending callers pick documents through an Activity's open-documents launcher and reads
 * the picked files into memory. The Activity calls bind with its launcher, forwards picker results
 * to onDocumentsResult, and calls unbind with the same launcher when it goes away. importDocuments
 * creates or joins one shared CompletableDeferred, launches the picker, and suspends on it.
 * onDocumentsResult reads each URI on the IO scope and completes that deferred. Null means nothing
 * was imported: no bound launcher, an unbind, an empty pick, or every URI failing to read.
 */
package com.garlalin.agent.android.document

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object KnowledgeBaseImportCoordinator : KnowledgeBaseImportRequester {
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed import coroutine from cancelling the scope for later imports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var openDocumentsLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * Shared by every concurrent importDocuments caller and cleared after completion, so the next
     * call opens a new picker.
     */
    private var pendingRequest: CompletableDeferred<List<ImportedKnowledgeBaseFile>?>? = null

    fun bind(
        context: Context,
        openDocumentsLauncher: ActivityResultLauncher<Array<String>>
    ) {
        // The application context is kept rather than the Activity, so a destroyed Activity is not
        // retained.
        appContext = context.applicationContext
        this.openDocumentsLauncher = openDocumentsLauncher
    }

    fun unbind(
        openDocumentsLauncher: ActivityResultLauncher<Array<String>>
    ) {
        // Only the currently bound launcher can unbind, so an old Activity cannot clear a newer
        // binding; its waiting callers receive null.
        if (this.openDocumentsLauncher === openDocumentsLauncher) {
            this.openDocumentsLauncher = null
            appContext = null
            pendingRequest?.complete(null)
            pendingRequest = null
        }
    }

    fun onDocumentsResult(uris: List<Uri>) {
        val context = appContext
        val deferred = pendingRequest
        // When unbound or when nothing is waiting, any waiter gets null and the picked URIs are
        // dropped.
        if (context == null || deferred == null) {
            deferred?.complete(null)
            pendingRequest = null
            return
        }

        scope.launch {
            // A URI whose read throws or yields no stream is skipped. For example, three picks
            // with one unreadable give two files, and zero readable give null rather than an empty
            // list.
            val imported = uris
                .mapNotNull { uri ->
                    runCatching { importUri(context, uri) }.getOrNull()
                }
                .takeIf { it.isNotEmpty() }

            deferred.complete(imported)
            pendingRequest = null
        }
    }

    override suspend fun importDocuments(): List<ImportedKnowledgeBaseFile>? {
        // Reuse a still-running request; only a newly created one opens the picker.
        val (deferred, shouldLaunch) = mutex.withLock {
            pendingRequest?.takeIf { !it.isCompleted }?.let { it to false } ?: run {
                val created = CompletableDeferred<List<ImportedKnowledgeBaseFile>?>()
                pendingRequest = created
                created to true
            }
        }

        if (shouldLaunch) {
            val launcher = openDocumentsLauncher
            // With no launcher bound, this caller and any that joined the request receive null.
            if (launcher == null) {
                pendingRequest = null
                deferred.complete(null)
                return null
            }

            // A launch failure completes the deferred exceptionally, so await rethrows it to every
            // waiter.
            runCatching {
                launcher.launch(arrayOf("*/*"))
            }.onFailure { throwable ->
                deferred.completeExceptionally(throwable)
            }
        }

        return deferred.await()
    }

    private fun importUri(
        context: Context,
        uri: Uri
    ): ImportedKnowledgeBaseFile? {
        val metadata = queryMetadata(context, uri)
        // A null input stream means this URI yields nothing.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: return null

        // The name falls back from the provider display name, to the last path segment, to
        // "document".
        val fileName = sanitizeFileName(
            metadata.displayName ?: uri.lastPathSegment ?: "document"
        )
        val mimeType = context.contentResolver.getType(uri) ?: metadata.mimeType

        // The provider-reported size is preferred, and the byte count is used otherwise.
        return ImportedKnowledgeBaseFile(
            name = fileName,
            bytes = bytes,
            mimeType = mimeType,
            sizeBytes = metadata.sizeBytes ?: bytes.size.toLong()
        )
    }

    private fun queryMetadata(
        context: Context,
        uri: Uri
    ): DocumentMetadata {
        context.contentResolver.query(
            uri,
            arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
            ),
            null,
            null,
            null
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Only the first row is read; a missing column or a NULL size gives null for that
            // field.
            if (cursor.moveToFirst()) {
                return DocumentMetadata(
                    displayName = if (nameIndex >= 0) cursor.getString(nameIndex) else null,
                    sizeBytes = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        cursor.getLong(sizeIndex)
                    } else {
                        null
                    },
                    mimeType = context.contentResolver.getType(uri)
                )
            }
        }

        // With no cursor or no rows, only the MIME type is known.
        return DocumentMetadata(
            displayName = null,
            sizeBytes = null,
            mimeType = context.contentResolver.getType(uri)
        )
    }

    private fun sanitizeFileName(raw: String): String {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and edge underscores are trimmed. For example, " my report (1).pdf" becomes
        // "my_report__1_.pdf", and "()" becomes "" and then "document".
        return raw.trim()
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_')
            .ifBlank { "document" }
    }

    private data class DocumentMetadata(
        val displayName: String?,
        val sizeBytes: Long?,
        val mimeType: String?
    )
}
