/*
 * Runs file actions inside one of two storage roots, chosen by the storage argument: "local" or
 * "icloud", which maps to sharedRoot. execute reads the arguments, picks and creates the root,
 * then sends the call to one private handler per action. Every handler first passes its paths
 * through resolve, so each path is checked to stay inside the chosen root before any disk access.
 * Handlers report their outcome as a ToolResult, and execute turns any exception they throw into a
 * toolError that names the action.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Base64
import java.util.Date

class CloudFilesTool(
    private val localRoot: File,
    private val sharedRoot: File? = null,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "cloud_files",
        description = "Access local documents and Android shared app documents. For API parity, storage='icloud' maps to the Android shared documents root.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("read", "write", "list", "search", "delete", "info", "copy")),
                "path" to ToolProperty("string", "Path relative to the selected storage root."),
                "content" to ToolProperty("string", "Content to write. For binary files use base64 with encoding='base64'."),
                "encoding" to ToolProperty("string", "Write encoding: utf8 or base64.", listOf("utf8", "base64")),
                "query" to ToolProperty("string", "Search query for file names and small text files."),
                "destination" to ToolProperty("string", "Destination path for copy."),
                "storage" to ToolProperty("string", "Storage root: local (default) or icloud (Android shared documents mapping).", listOf("local", "icloud")),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val action = arguments.string("action") ?: return toolError("Missing action")
        val root = resolveStorage(arguments.string("storage") ?: "local")
            ?: return toolError("Shared Android documents root is unavailable for storage='icloud'.")
        // Creating the root up front lets list, search and info work on a fresh install before
        // anything has been written.
        root.mkdirs()
        // Exceptions from handlers, including resolve's "Path escapes storage root" failure,
        // become toolError results here. A missing argument returns from execute straight away.
        return runCatching {
            when (action) {
                "read" -> readFile(root, arguments.string("path") ?: return toolError("Missing path"))
                "write" -> writeFile(
                    root = root,
                    path = arguments.string("path") ?: return toolError("Missing path"),
                    content = arguments.string("content") ?: return toolError("Missing content"),
                    encoding = arguments.string("encoding") ?: "utf8",
                )
                "list" -> listFiles(root, arguments.string("path"))
                "search" -> searchFiles(root, arguments.string("query") ?: return toolError("Missing search query"))
                "delete" -> deleteFile(root, arguments.string("path") ?: return toolError("Missing path"))
                "info" -> fileInfo(root, arguments.string("path") ?: return toolError("Missing path"))
                "copy" -> copyFile(root, arguments.string("path") ?: return toolError("Missing path"), arguments.string("destination") ?: return toolError("Missing destination"))
                else -> toolError("Unknown action: $action")
            }
        }.getOrElse { toolError("cloud_files($action): ${it.message ?: it}") }
    }

    /**
     * Matching ignores case, so "Local" also works. An unknown name and an absent sharedRoot both
     * give null, which execute reports with the icloud message.
     */
    private fun resolveStorage(storage: String): File? = when (storage.lowercase()) {
        "local" -> localRoot
        "icloud" -> sharedRoot
        else -> null
    }

    private fun readFile(root: File, path: String): ToolResult {
        val file = resolve(root, path)
        if (!file.exists() || !file.isFile) return toolError("File not found: $path")
        val bytes = file.readBytes()
        if (bytes.looksBinary()) return toolSuccess("Binary file (${file.length().formatBytes()})")
        return runCatching {
            // Keeps at most the first 50,000 characters. For example, a 60,000-character text
            // returns 50,000 characters followed by "...(truncated)".
            bytes.decodeToString().take(50_000).let { if (bytes.decodeToString().length > it.length) "$it\n...(truncated)" else it }
                .let { toolSuccess(it) }
        }.getOrElse { toolSuccess("Binary file (${file.length().formatBytes()})") }
    }

    private fun writeFile(root: File, path: String, content: String, encoding: String): ToolResult {
        val file = resolve(root, path)
        file.parentFile?.mkdirs()
        // "text" is accepted as an alias for utf8, although the definition lists only utf8 and
        // base64. Text is encoded as UTF-8.
        val bytes = when (encoding.lowercase()) {
            "base64" -> runCatching { Base64.getDecoder().decode(content) }
                .getOrElse { return toolError("Invalid base64 content") }
            "utf8", "text" -> content.toByteArray()
            else -> return toolError("Unsupported encoding: $encoding")
        }
        // TRUNCATE_EXISTING stops a shorter write from leaving the tail of the old content behind.
        Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        // The attachment carries the canonical path from resolve rather than the root-relative
        // one.
        return ToolResult(
            "Written to ${file.relativePath(root)}",
            false,
            files = listOf(FileAttachment(file.name, file.path, file.length())),
        )
    }

    private fun listFiles(root: File, path: String?): ToolResult {
        // A null path becomes "", which resolve maps to the root itself.
        val dir = resolve(root, path.orEmpty())
        if (!dir.exists() || !dir.isDirectory) return toolError("Directory not found: ${path ?: "root"}")
        // listFiles may return null, which is treated as an empty directory. Sorting ignores case.
        val entries = dir.listFiles().orEmpty().sortedBy { it.name.lowercase() }
        if (entries.isEmpty()) return toolSuccess("Directory is empty: ${path ?: "root"}")
        val builder = StringBuilder()
        builder.appendLine("Contents of ${dir.relativePath(root)} (${entries.size} items):")
        builder.appendLine()
        entries.forEach { file ->
            val icon = if (file.isDirectory) "\uD83D\uDCC1" else "\uD83D\uDCC4"
            builder.append(icon).append(' ').append(file.name)
            if (file.isFile) builder.append(" (${file.length().formatBytes()})")
            builder.append(" — ").append(TEXT_DATE_FORMAT.format(Date(file.lastModified())))
            builder.appendLine()
        }
        return toolSuccess(builder.toString().trimEnd())
    }

    private fun searchFiles(root: File, query: String): ToolResult {
        val queryLower = query.lowercase()
        val matches = mutableListOf<String>()
        // walkTopDown yields the root first, and it is skipped. After 50 matches the walk keeps
        // going but adds nothing more.
        root.walkTopDown().forEach { file ->
            if (file == root || matches.size >= 50) return@forEach
            val relative = file.relativePath(root)
            // A name match, which can also be a directory, is recorded without reading the file's
            // contents.
            if (file.name.lowercase().contains(queryLower)) {
                matches += "📌 $relative (name match)"
                return@forEach
            }
            // Only files under 100,000 bytes are scanned. Files that can't be read are skipped
            // silently.
            if (file.isFile && file.length() < 100_000) {
                val content = runCatching { file.readText() }.getOrNull()
                if (content?.lowercase()?.contains(queryLower) == true) matches += "📄 $relative (content match)"
            }
        }
        return if (matches.isEmpty()) {
            toolSuccess("No files matching '$query'")
        } else {
            toolSuccess("Found ${matches.size} matches for '$query':\n\n${matches.joinToString("\n")}")
        }
    }

    private fun deleteFile(root: File, path: String): ToolResult {
        val target = resolve(root, path)
        if (!target.exists()) return toolError("File not found: $path")
        // A directory is removed along with everything beneath it.
        if (target.isDirectory) target.deleteRecursively() else target.delete()
        return toolSuccess("Deleted: ${target.relativePath(root)}")
    }

    private fun fileInfo(root: File, path: String): ToolResult {
        val target = resolve(root, path)
        if (!target.exists()) return toolError("File not found: $path")
        return toolSuccess(
            buildList {
                add("Path: ${target.relativePath(root)}")
                add("Type: ${if (target.isDirectory) "Directory" else "File"}")
                // The count covers entries at every depth, minus the directory itself. For
                // example, a folder with one subfolder holding two files walks 4 entries and
                // reports "3 entries".
                add("Size: ${if (target.isDirectory) "${target.walkTopDown().count() - 1} entries" else target.length().formatBytes()}")
                add("Modified: ${TEXT_DATE_FORMAT.format(Date(target.lastModified()))}")
            }.joinToString("\n"),
        )
    }

    private fun copyFile(root: File, path: String, destination: String): ToolResult {
        val source = resolve(root, path)
        if (!source.exists()) return toolError("File not found: $path")
        // The destination goes through the same containment check, so a copy can't land outside
        // the root.
        val target = resolve(root, destination)
        target.parentFile?.mkdirs()
        if (source.isDirectory) {
            // Existing files at the destination are overwritten, matching REPLACE_EXISTING in the
            // single-file branch.
            source.copyRecursively(target, overwrite = true)
        } else {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        return toolSuccess("Copied ${source.relativePath(root)} -> ${target.relativePath(root)}")
    }

    private fun resolve(root: File, relativePath: String): File {
        // Backslashes become slashes, and leading slashes are stripped so the path stays relative.
        // For example, "\\docs\\a.txt" becomes "docs/a.txt", and a blank path becomes ".", the
        // root.
        val clean = relativePath.replace('\\', '/').trim().trimStart('/').ifBlank { "." }
        // canonicalFile resolves ".." segments and symlinks before the check, so "a/../../x" is
        // caught.
        val target = File(root, clean).canonicalFile
        val rootPath = root.canonicalFile
        // The check appends a separator so that a sibling like "/data/root2" doesn't pass as
        // inside "/data/root". A failure throws IllegalArgumentException, which execute catches.
        require(target.path == rootPath.path || target.path.startsWith(rootPath.path + File.separator)) { "Path escapes storage root" }
        return target
    }

    private fun File.relativePath(root: File): String {
        val rootPath = root.canonicalFile.toPath()
        val filePath = canonicalFile.toPath()
        // The root itself is shown as "root". Other paths use '/' whatever the platform separator
        // is.
        return if (rootPath == filePath) "root" else rootPath.relativize(filePath).toString().replace(File.separatorChar, '/')
    }
}
