/*
 * Shows the uploaded files under a saved relative folder path, where an empty path means the root.
 * The store is listed again only when that path or a refresh counter changes. Each entry becomes a
 * display row. The navigation, delete and up callbacks only change the path or the counter, and
 * that change triggers the next listing.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R
import com.garlalin.agent.android.runtime.AppEnvironment
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Localized medium date with a short time, applied after converting to the device's default zone.
 */
private val uploadedFileTimestampFormatter: DateTimeFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)

@Composable
fun WorkflowFilesScreen(onBack: () -> Unit) {
    var currentPath by rememberSaveable { mutableStateOf("") }
    var refreshToken by rememberSaveable { mutableIntStateOf(0) }
    val rootTitle = stringResource(R.string.files_title)
    // The listing runs during composition; bumping refreshToken re-reads the same folder after a
    // delete.
    val uploadedFilesSnapshot = remember(currentPath, refreshToken) {
        AppEnvironment.uploadedFilesStore.list(currentPath)
    }
    // Uses the path the store returned, so "docs/reports" shows "reports" and the root shows the
    // string resource.
    val title = uploadedFilesSnapshot.currentPath.substringAfterLast('/').ifBlank { rootTitle }
    val files = uploadedFilesSnapshot.items.map { item ->
        UploadedFileUi(
            name = item.name,
            path = item.relativePath,
            sizeFormatted = formatUploadedFileSize(item.sizeBytes),
            createdAt = uploadedFileTimestampFormatter.format(item.modifiedAt.atZone(ZoneId.systemDefault())),
            isDirectory = item.isDirectory,
        )
    }
    val usedSpace = formatUploadedFileSize(uploadedFilesSnapshot.totalBytes)

    WorkflowFilesView(
        title = title,
        files = files,
        usedSpace = usedSpace,
        isRoot = uploadedFilesSnapshot.currentPath.isBlank(),
        onNavigate = { path -> currentPath = path },
        onDelete = { path ->
            runCatching { AppEnvironment.uploadedFilesStore.delete(path) }
            if (uploadedFilesSnapshot.currentPath == path) {
                // Deleting the open folder moves to its parent, so "a/b" becomes "a" and "a"
                // becomes "". Delete failures are swallowed.
                currentPath = uploadedFilesSnapshot.currentPath.substringBeforeLast('/', "")
            }
            refreshToken += 1
        },
        onUp = {
            if (uploadedFilesSnapshot.currentPath.isBlank()) {
                // Going up from the root leaves the screen.
                onBack()
            } else {
                currentPath = uploadedFilesSnapshot.currentPath.substringBeforeLast('/', "")
            }
        },
    )
}

/**
 * KB truncates, so 1536 gives "1 KB", and 1572864 gives "1.5 MB" with the default locale's decimal
 * mark.
 */
private fun formatUploadedFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes.toDouble() / (1024 * 1024))
}
