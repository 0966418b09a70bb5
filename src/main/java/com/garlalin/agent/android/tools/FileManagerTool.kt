/*
 * Runs file actions for an agent inside a single sandbox directory, driven by a JSON argument
 * object. execute reads the action and the shared arguments, checks the fields each action needs,
 * and hands off to one private helper per action, and each helper returns its outcome as a text
 * ToolResult. Every helper passes user paths through resolve, which throws when a path lands
 * outside sandboxRoot. execute's runCatching turns that exception, and any I/O failure, into an
 * error result. Paths in the output are shown relative to the root through relativePath.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Base64

/**
 * sandboxRoot is the only directory the helpers accept paths under; it is created at the start of
 * every execute call rather than at construction.
 */
class FileManagerTool(
    private val sandboxRoot: File,
) : AndroidAgentTool {
    /**
     * Every parameter is declared as a string except offset and limit; the flags recursive and
     * append arrive as the string "true". Only action is required here, and execute checks the
     * other fields per action.
     */
    override val definition = ToolDefinition(
        name = "file_manager",
        description = "Manage files inside the Android app workspace sandbox: read, write, edit, list, mkdir, delete, move, copy, info, search, find, diff, and share paths.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("read", "write", "edit", "list", "mkdir", "delete", "move", "copy", "info", "search", "find", "diff", "share"),
                ),
                "path" to ToolProperty("string", "File or directory path inside the sandbox"),
                "content" to ToolProperty("string", "Content for write action"),
                "old_string" to ToolProperty("string", "Text to replace for edit action"),
                "new_string" to ToolProperty("string", "Replacement text for edit action"),
                "destination" to ToolProperty("string", "Destination path for move/copy or second file for diff"),
                "pattern" to ToolProperty("string", "Glob-like pattern or text query"),
                "recursive" to ToolProperty("string", "Whether to recurse into subdirectories"),
                "append" to ToolProperty("string", "Append to file for write action"),
                "encoding" to ToolProperty("string", "Write encoding: utf8 or base64"),
                "offset" to ToolProperty("number", "1-based start line for read"),
                "limit" to ToolProperty("number", "Max lines for read"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // Creating the root on each call means a fresh or deleted workspace still exists before
        // any action runs.
        sandboxRoot.mkdirs()
        // A missing action becomes the empty string, which falls through to the "Unknown action"
        // branch.
        val action = arguments.string("action").orEmpty()
        val path = arguments.string("path")
        // Only the exact lowercase string "true" turns recursion on; "True", "1" or an absent
        // value all mean false.
        val recursive = arguments.string("recursive") == "true"

        // runCatching is inline, so each `return toolError(...)` inside the when exits execute
        // directly. Exceptions, including resolve's sandbox check, become "File operation failed"
        // results.
        return runCatching {
            when (action) {
                "read" -> {
                    val targetPath = path ?: return toolError("Missing path")
                    read(
                        path = targetPath,
                        offset = arguments.int("offset"),
                        limit = arguments.int("limit"),
                    )
                }

                "write" -> {
                    val targetPath = path ?: return toolError("Missing path")
                    val content = arguments.string("content")
                        ?: return toolError("Missing content")
                    write(
                        path = targetPath,
                        content = content,
                        append = arguments.string("append") == "true",
                        encoding = arguments.string("encoding") ?: "utf8",
                    )
                }

                "edit" -> {
                    val targetPath = path ?: return toolError("Missing path")
                    val oldString = arguments.string("old_string")
                        ?: return toolError("Missing old_string")
                    val newString = arguments.string("new_string")
                        ?: return toolError("Missing new_string")
                    edit(targetPath, oldString, newString)
                }

                "list" -> list(path ?: ".", recursive)
                "mkdir" -> mkdir(path ?: return toolError("Missing path"))
                "delete" -> delete(path ?: return toolError("Missing path"), recursive)
                "move" -> move(
                    path ?: return toolError("Missing path"),
                    arguments.string("destination")
                        ?: return toolError("Missing destination"),
                )

                "copy" -> copy(
                    path ?: return toolError("Missing path"),
                    arguments.string("destination")
                        ?: return toolError("Missing destination"),
                )

                "info" -> info(path ?: return toolError("Missing path"))
                "search" -> search(
                    path = path ?: ".",
                    pattern = arguments.string("pattern")
                        ?: return toolError("Missing pattern"),
                    recursive = recursive,
                )

                "find" -> find(
                    path = path ?: ".",
                    query = arguments.string("pattern")
                        ?: return toolError("Missing pattern"),
                    recursive = recursive,
                )

                "diff" -> diff(
                    path ?: return toolError("Missing path"),
                    arguments.string("destination")
                        ?: return toolError("Missing destination"),
                )

                "share" -> share(path ?: return toolError("Missing path"))
                else -> toolError("Unknown action: $action")
            }
        }.getOrElse { throwable -> toolError("File operation failed: ${throwable.message ?: throwable}") }
    }

    private fun read(path: String, offset: Int?, limit: Int?): ToolResult {
        val file = resolve(path)
        if (!file.exists() || !file.isFile) return toolError("File not found: $path")
        // Files over 1 MiB (1,048,576 bytes) are refused unless offset or limit is supplied.
        if (file.length() > 1024 * 1024 && offset == null && limit == null) {
            return toolError("File is too large (${formatBytes(file.length())}). Use offset and limit.")
        }
        val lines = file.readLines()
        val start = (offset ?: 1).coerceAtLeast(1)
        val end = (limit?.plus(start - 1))?.coerceAtMost(lines.size) ?: lines.size
        val body = lines.drop(start - 1).take((end - start + 1).coerceAtLeast(0))
            .mapIndexed { index, line -> "${(start + index).toString().padStart(4)}| $line" }
            .joinToString("\n")
        // The header reports the file's total line count, not the number of lines in the slice.
        return toolSuccess("File: ${relativePath(file)} (${formatBytes(file.length())}, ${lines.size} lines)\n\n$body")
    }

    private fun write(
        path: String,
        content: String,
        append: Boolean,
        encoding: String,
    ): ToolResult {
        val file = resolve(path)
        // Parent directories are created before the encoding is checked, so a rejected request can
        // still leave new empty directories.
        file.parentFile?.mkdirs()
        // The encoding name is matched case-insensitively. "utf8" and "text" both encode with
        // Kotlin's default UTF-8. Malformed base64 makes the decoder throw, and that throw is
        // turned into a specific error here.
        val bytes = when (encoding.lowercase()) {
            "base64" -> runCatching { Base64.getDecoder().decode(content) }
                .getOrElse { return toolError("Invalid base64 content.") }
            "utf8", "text" -> content.toByteArray()
            else -> return toolError("Unsupported encoding: $encoding")
        }
        if (append) {
            // Append mode creates the file if it is missing; the else branch truncates and
            // overwrites.
            FileOutputStream(file, true).use { it.write(bytes) }
        } else {
            file.writeBytes(bytes)
        }
        return toolSuccess(if (append) {
            "Appended ${bytes.size} bytes to ${relativePath(file)}"
        } else {
            "Written ${bytes.size} bytes to ${relativePath(file)}"
        })
    }

    private fun edit(path: String, oldString: String, newString: String): ToolResult {
        val file = resolve(path)
        if (!file.exists() || !file.isFile) return toolError("File not found: $path")
        val original = file.readText()
        if (!original.contains(oldString)) return toolError("Text not found in file")
        // replace swaps every occurrence, not just the first, so replacing "a" with "b" in "aXa"
        // gives "bXb". The contains check above keeps the file untouched when there is no match.
        val updated = original.replace(oldString, newString)
        file.writeText(updated)
        return toolSuccess("Updated ${relativePath(file)}")
    }

    private fun list(path: String, recursive: Boolean): ToolResult {
        val dir = resolve(path)
        if (!dir.exists() || !dir.isDirectory) return toolError("Directory not found: $path")
        val entries = if (recursive) {
            // The top-down walk yields the directory itself first, which drop(1) removes. At most
            // 500 entries are returned, in walk order rather than sorted.
            dir.walkTopDown().drop(1).take(500).toList()
        } else {
            // The non-recursive listing shows only direct children, sorted by name. A null from
            // listFiles is treated as an empty directory.
            dir.listFiles()?.sortedBy { it.name }?.toList() ?: emptyList()
        }
        if (entries.isEmpty()) return toolSuccess("Directory is empty: ${relativePath(dir)}")
        return buildString {
            appendLine("Listing ${relativePath(dir)}:")
            entries.forEach { file ->
                append("- ")
                append(relativePath(file))
                // Directories get a trailing slash and "dir" in place of a size.
                append(if (file.isDirectory) "/" else "")
                append(" [")
                append(if (file.isDirectory) "dir" else formatBytes(file.length()))
                appendLine("]")
            }
        }.trimEnd().let(::toolSuccess)
    }

    private fun mkdir(path: String): ToolResult {
        val directory = resolve(path)
        // The boolean from mkdirs is not checked, so an already existing directory still reports
        // success.
        directory.mkdirs()
        return toolSuccess("Created directory: ${relativePath(directory)}")
    }

    private fun delete(path: String, recursive: Boolean): ToolResult {
        val target = resolve(path)
        if (!target.exists()) return toolError("Path not found: $path")
        // Directories, even empty ones, are deleted only when recursive is "true".
        if (target.isDirectory && !recursive) return toolError("Directory delete requires recursive=true")
        if (target.isDirectory) {
            target.deleteRecursively()
        } else {
            target.delete()
        }
        return toolSuccess("Deleted: ${relativePath(target)}")
    }

    private fun move(path: String, destination: String): ToolResult {
        val source = resolve(path)
        val target = resolve(destination)
        target.parentFile?.mkdirs()
        // REPLACE_EXISTING overwrites an existing target file. A missing source makes Files.move
        // throw, which execute reports as a failed operation.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return toolSuccess("Moved ${relativePath(source)} -> ${relativePath(target)}")
    }

    private fun copy(path: String, destination: String): ToolResult {
        val source = resolve(path)
        val target = resolve(destination)
        if (!source.exists()) return toolError("Path not found: $path")
        // Both paths are canonical from resolve, so a prefix test finds a target inside the
        // source. Appending the separator keeps "/a/bc" from counting as inside "/a/b". Without
        // this guard, the copy would keep descending into the copies it creates.
        if (source.isDirectory && target.path.startsWith(source.path + File.separator)) {
            return toolError("Cannot copy a directory into its own subtree: $destination")
        }
        copyRecursively(source, target)
        return toolSuccess("Copied ${relativePath(source)} -> ${relativePath(target)}")
    }

    private fun info(path: String): ToolResult {
        val file = resolve(path)
        if (!file.exists()) return toolError("Path not found: $path")
        return buildString {
            appendLine("Path: ${relativePath(file)}")
            appendLine("Type: ${if (file.isDirectory) "directory" else "file"}")
            appendLine("Size: ${if (file.isDirectory) "n/a" else formatBytes(file.length())}")
            // The timestamp is printed as an ISO-8601 UTC instant; File.lastModified gives 0 when
            // the time is unavailable, which shows as the epoch.
            append("Modified: ${Instant.ofEpochMilli(file.lastModified())}")
        }.let(::toolSuccess)
    }

    private fun search(path: String, pattern: String, recursive: Boolean): ToolResult {
        val directory = resolve(path)
        if (!directory.exists() || !directory.isDirectory) return toolError("Directory not found: $path")
        val regex = globToRegex(pattern)
        // walk().maxDepth(1) yields the directory plus its children, so the directory is filtered
        // out next. Names, not full paths, are matched against the glob, and results stop at 200.
        val matches = (if (recursive) directory.walkTopDown() else directory.walk().maxDepth(1))
            .filter { it != directory }
            .filter { regex.matches(it.name) }
            .take(200)
            .toList()
        if (matches.isEmpty()) return toolSuccess("No matches for \"$pattern\" in ${relativePath(directory)}")
        return matches.joinToString("\n") { relativePath(it) }.let(::toolSuccess)
    }

    /**
     * This is a case-sensitive substring search over file contents. Only the first 300 files in
     * walk order are opened, files over 1 MiB are skipped, and all matching lines are gathered
     * before the output is cut to 200.
     */
    private fun find(path: String, query: String, recursive: Boolean): ToolResult {
        val directory = resolve(path)
        if (!directory.exists() || !directory.isDirectory) return toolError("Directory not found: $path")
        val matches = mutableListOf<String>()
        (if (recursive) directory.walkTopDown() else directory.walk().maxDepth(1))
            .filter { it.isFile }
            .take(300)
            .forEach { file ->
                if (file.length() <= 1024 * 1024) {
                    matches += file.readLines().mapIndexedNotNull { index, line ->
                        if (line.contains(query)) "${relativePath(file)}:${index + 1}: $line" else null
                    }
                }
            }
        return if (matches.isEmpty()) {
            toolSuccess("No matches for \"$query\"")
        } else {
            matches.take(200).joinToString("\n").let(::toolSuccess)
        }
    }

    private fun diff(path: String, destination: String): ToolResult {
        val left = resolve(path)
        val right = resolve(destination)
        if (!left.exists() || !right.exists() || !left.isFile || !right.isFile) {
            return toolError("Both path and destination must be existing files")
        }
        val leftLines = left.readLines()
        val rightLines = right.readLines()
        // Lines are compared by position, with no alignment, so inserting one line at the top
        // marks every later line as different. A missing line on either side prints as empty after
        // "-" or "+".
        val maxLines = maxOf(leftLines.size, rightLines.size)
        val diffs = buildList {
            for (index in 0 until maxLines) {
                val leftLine = leftLines.getOrNull(index)
                val rightLine = rightLines.getOrNull(index)
                if (leftLine != rightLine) {
                    add("Line ${index + 1}\n- ${leftLine.orEmpty()}\n+ ${rightLine.orEmpty()}")
                }
                // The size check runs after each add, so at most 100 differences are reported.
                if (size >= 100) break
            }
        }
        return if (diffs.isEmpty()) {
            toolSuccess("Files are identical")
        } else {
            diffs.joinToString("\n\n").let(::toolSuccess)
        }
    }

    private fun share(path: String): ToolResult {
        val file = resolve(path)
        if (!file.exists()) return toolError("Path not found: $path")
        // Only the absolute path inside the sandbox is returned; nothing else is done with the
        // file here.
        return toolSuccess("Sandbox path: ${file.absolutePath}")
    }

    // Canonicalizes the path and rejects anything that ends up outside the sandbox root.
    private fun resolve(rawPath: String): File {
        // A blank or whitespace-only path resolves to the sandbox root itself.
        val cleaned = rawPath.trim().ifEmpty { "." }
        // Absolute paths are taken as given and pass only if they canonicalize to somewhere inside
        // the root.
        val candidate = if (File(cleaned).isAbsolute) {
            File(cleaned)
        } else {
            File(sandboxRoot, cleaned)
        }
        // Canonicalizing both sides resolves ".." segments and symlinks before comparing, so
        // "../x" becomes a sibling of the root and fails the check.
        val root = sandboxRoot.canonicalFile
        val resolved = candidate.canonicalFile
        // The separator suffix keeps a sibling such as "/data/sandbox2" from passing for root
        // "/data/sandbox". check throws IllegalStateException, which execute turns into an error
        // result.
        check(resolved.path == root.path || resolved.path.startsWith(root.path + File.separator)) {
            "Path escapes sandbox: $rawPath"
        }
        return resolved
    }

    private fun relativePath(file: File): String =
        file.canonicalFile.relativeToOrNull(sandboxRoot.canonicalFile)?.path?.ifEmpty { "." } ?: file.path

    /**
     * Existing directories at the target are merged into, and existing files are overwritten. A
     * null from listFiles copies no children for that directory.
     */
    private fun copyRecursively(source: File, target: File) {
        if (source.isDirectory) {
            target.mkdirs()
            source.listFiles()?.forEach { child ->
                copyRecursively(child, File(target, child.name))
            }
        } else {
            target.parentFile?.mkdirs()
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Only * (any run of characters) and ? (one character) are special; every other character,
     * brackets included, is escaped as a literal.
     */
    private fun globToRegex(pattern: String): Regex {
        val builder = StringBuilder()
        pattern.forEach { char ->
            when (char) {
                '*' -> builder.append(".*")
                '?' -> builder.append('.')
                else -> builder.append(Regex.escape(char.toString()))
            }
        }
        // The anchors force a whole-name match, so "a?.txt" matches "AB.txt" (case is ignored) but
        // not "abc.txt".
        return Regex("^${builder}$", RegexOption.IGNORE_CASE)
    }
}
