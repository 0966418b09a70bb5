/*
 * Builds ACTION_SEND intents for text, URLs, files and images and opens them in a system chooser
 * started as a new task. Files are resolved, with relative paths taken against filesDir, then
 * copied into cacheDir/shared and exposed through a FileProvider content URI with read permission
 * granted. The MIME type is guessed from the name, with a fallback chosen per call. Results are
 * false when the file is missing, no activity handles the chooser, or launching throws.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import java.io.File
import java.net.URLConnection

class AndroidShareService(
    private val context: Context,
) : ShareService {
    override fun shareText(text: String): Boolean = launchChooser(
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text),
    )

    override fun shareUrl(url: String, text: String?): Boolean = launchChooser(
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(
                Intent.EXTRA_TEXT,
                listOfNotNull(text?.takeIf { it.isNotBlank() }, url).joinToString(separator = "\n"),
            ),
    )

    override fun shareFile(path: String): Boolean = shareContentUri(
        sourcePath = path,
        fallbackMimeType = "application/octet-stream",
    )

    override fun shareImage(path: String): Boolean = shareContentUri(
        sourcePath = path,
        fallbackMimeType = "image/*",
    )

    private fun shareContentUri(
        sourcePath: String,
        fallbackMimeType: String,
    ): Boolean {
        val sourceFile = resolveFile(sourcePath)
        if (!sourceFile.exists() || !sourceFile.isFile) {
            return false
        }

        // getUriForFile throws if no FileProvider with authority packageName.fileprovider covers
        // cacheDir/shared, and this call is outside launchChooser's runCatching.
        val sharedFile = copyIntoShareCache(sourceFile)
        val contentUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            sharedFile,
        )
        val mimeType = detectMimeType(sharedFile, fallbackMimeType)
        return launchChooser(
            Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, contentUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun resolveFile(path: String): File {
        val direct = File(path)
        return if (direct.isAbsolute) {
            direct
        } else {
            File(context.filesDir, path)
        }
    }

    private fun copyIntoShareCache(source: File): File {
        val shareDir = File(context.cacheDir, "shared")
        shareDir.mkdirs()
        // Copies are keyed by name alone, so two sources with the same name overwrite each other's
        // cached copy.
        val target = File(shareDir, source.name)
        // A file already in the share folder is not copied onto itself.
        if (source.canonicalPath != target.canonicalPath) {
            source.copyTo(target, overwrite = true)
        }
        return target
    }

    private fun detectMimeType(file: File, fallbackMimeType: String): String {
        val extension = file.extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(file.name)
            ?: fallbackMimeType
    }

    private fun launchChooser(intent: Intent): Boolean = runCatching {
        val chooser = Intent.createChooser(intent, "Share via")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (chooser.resolveActivity(context.packageManager) == null) {
            // This non-local return exits launchChooser with false directly, bypassing isSuccess.
            return false
        }
        context.startActivity(chooser)
    }.isSuccess
}
