package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant

/**
 * Lists and deletes the files under the uploads folder. Paths are relative to uploadsDir with "/"
 * separators; "" is the root. A path that leads outside uploadsDir is treated as the root.
 */
class UploadedFilesStore(
    private val uploadsDir: File,
) {
    fun list(relativePath: String): UploadedFilesSnapshot {
        val currentPath = normalize(relativePath)
        val directory = resolve(currentPath)
        // listFiles is null for a missing folder or a file, giving an empty listing.
        val items = directory.listFiles().orEmpty()
            .map { file -> file.toEntry(if (currentPath.isEmpty()) file.name else "$currentPath/${file.name}") }
            .sortedWith(compareBy<UploadedFileEntry> { !it.isDirectory }.thenBy { it.name.lowercase() })
        return UploadedFilesSnapshot(
            currentPath = currentPath,
            totalBytes = uploadsDir.walkTopDown().filter { it.isFile }.sumOf { it.length() },
            items = items,
        )
    }

    /**
     * Deletes a file or a folder with everything in it; the root itself is never deleted.
     */
    fun delete(relativePath: String) {
        val path = normalize(relativePath)
        // An escaping path normalizes to "" as well, so it deletes nothing.
        if (path.isEmpty()) return
        resolve(path).deleteRecursively()
    }

    private fun normalize(relativePath: String): String {
        // Empty and "." segments are dropped; ".." is left to the canonical check below.
        val path = relativePath.split('/').filter { it.isNotBlank() && it != "." }.joinToString("/")
        val root = uploadsDir.canonicalFile
        // canonicalFile also resolves symbolic links, so a link pointing outside uploadsDir counts
        // as escaping.
        val target = File(root, path).canonicalFile
        // "../x" gives "" and "a/.." (the root itself) gives ""; any other path inside is returned
        // as joined, not canonicalized.
        return if (target.toPath().startsWith(root.toPath())) path.takeIf { target != root }.orEmpty() else ""
    }

    private fun resolve(path: String): File = if (path.isEmpty()) uploadsDir else File(uploadsDir, path)

    private fun File.toEntry(relativePath: String): UploadedFileEntry = UploadedFileEntry(
        name = name,
        relativePath = relativePath,
        isDirectory = isDirectory,
        sizeBytes = if (isDirectory) walkTopDown().filter { it.isFile }.sumOf { it.length() } else length(),
        modifiedAt = Instant.ofEpochMilli(lastModified()),
        extension = if (isDirectory) "" else extension.lowercase(),
    )
}
