/*
 * Connects the knowledge-base settings view to AppEnvironment. It reads the stored documents into
 * display rows and re-reads them whenever the refresh token changes. Import and delete report
 * their failures through one shared error string. Import runs in a coroutine tied to this
 * composition and sets the importing flag around the call.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garlalin.agent.android.runtime.AppEnvironment
import kotlinx.coroutines.launch

@Composable
fun KnowledgeBaseScreen(onBack: () -> Unit) {
    // Every new token value makes the document list below be rebuilt.
    val refreshToken by AppEnvironment.knowledgeBaseRefreshToken.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Saveable so any error message survives configuration changes; the importing flag is not
    // saved because the import coroutine does not survive them.
    var isImporting by remember { mutableStateOf(false) }
    var importError by rememberSaveable { mutableStateOf<String?>(null) }

    // Keyed on refreshToken, so recompositions reuse the cached list and a delete or import only
    // shows once the token changes.
    val documents = remember(refreshToken) {
        // The type is the lowercased extension, with "txt" as the fallback: "Notes.PDF" gives
        // "pdf" and "readme" gives "txt". The preview keeps at most the first 200 characters of
        // the content.
        AppEnvironment.listKnowledgeBaseDocuments().map { metadata ->
            KnowledgeBaseDocument(
                id = metadata.id,
                name = metadata.name,
                type = metadata.name.substringAfterLast('.', "txt").lowercase(),
                size = metadata.size.toLong(),
                chunkCount = metadata.chunkCount,
                preview = metadata.content.take(200)
            )
        }
    }

    // Delete runs directly in the callback rather than in a coroutine, and its failure message
    // replaces any import error.
    KnowledgeBaseView(
        documents = documents,
        isImporting = isImporting,
        importError = importError,
        onDismissError = { importError = null },
        onBack = onBack,
        onImport = {
            scope.launch {
                isImporting = true
                val importResult = AppEnvironment.importKnowledgeBaseDocuments()
                // The flag is cleared before the outcome is inspected, so the success and failure
                // paths both end the importing state.
                isImporting = false
                importResult
                    .onSuccess { importReport ->
                        if (importReport.errors.isNotEmpty()) {
                            // Partial failures are shown one per line. An empty error list leaves
                            // any earlier message in place.
                            importError = importReport.errors.joinToString("\n")
                        }
                    }
                    .onFailure { failure ->
                        importError = failure.message ?: "Import failed."
                    }
            }
        },
        onDelete = { documentId ->
            AppEnvironment.removeKnowledgeBaseDocument(documentId)
                .onFailure { failure ->
                    importError = failure.message ?: "Delete failed."
                }
        }
    )
}
