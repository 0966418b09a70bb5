/*
 * ZipTool lists, summarizes, creates and extracts zip archives for an agent, and keeps every file
 * path inside a sandbox directory. execute reads the action and path arguments and hands them to
 * one of four private handlers. Each handler turns raw paths into canonical files through resolve,
 * which throws when a path leaves the sandbox. execute catches any exception a handler throws and
 * turns it into an error result. Compressing walks the inputs recursively through addToZip, while
 * extracting streams entries one at a time and counts only regular files.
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
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class ZipTool(
    private val sandboxRoot: File,
) : AndroidAgentTool {
    override val definition: ToolDefinition = ToolDefinition(
        name = "zip_tool",
        description = "Work with zip archives: list, info, compress files/folders, or decompress archives inside the app sandbox.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Zip action", listOf("list", "info", "compress", "decompress")),
                "path" to ToolProperty("string", "Zip path or output zip path"),
                "input" to ToolProperty("string", "Comma-separated input paths for compress"),
                "destination" to ToolProperty("string", "Destination directory for decompress"),
            ),
            required = listOf("action", "path"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // Creates the sandbox root before any path is resolved against it or compared to it.
        sandboxRoot.mkdirs()
        val action = arguments.string("action").orEmpty()
        // The path is checked before the action, so even an unknown action with no path reports
        // "Missing path".
        val rawPath = arguments.string("path") ?: return toolError("Missing path")
        return runCatching {
            when (action) {
                "list" -> list(rawPath)
                "info" -> info(rawPath)
                "compress" -> compress(rawPath, arguments.string("input") ?: return toolError("Missing input"))
                "decompress" -> decompress(rawPath, arguments.string("destination") ?: ".")
                else -> toolError("Unknown action: $action")
            }
        }.getOrElse { error ->
            toolError("Zip operation failed: ${error.message ?: error}")
        }
    }

    private fun list(rawPath: String): ToolResult {
        val zip = resolve(rawPath)
        if (!zip.exists() || !zip.isFile) return toolError("Zip file not found: $rawPath")
        ZipFile(zip).use { archive ->
            val entries = archive.entries().asSequence().map { entry ->
                "- ${entry.name} (${formatBytes(entry.size.coerceAtLeast(0))})"
            }.joinToString("\n")
            // An archive with no entries joins to an empty string, which is reported as "Empty
            // archive".
            return toolSuccess(entries.ifBlank { "Empty archive" })
        }
    }

    private fun info(rawPath: String): ToolResult {
        val zip = resolve(rawPath)
        if (!zip.exists() || !zip.isFile) return toolError("Zip file not found: $rawPath")
        ZipFile(zip).use { archive ->
            val entries = archive.entries().asSequence().toList()
            // The archive size is the zip file's length on disk, not the sum of its entry sizes.
            return toolSuccess("Entries: ${entries.size}\nArchive size: ${formatBytes(zip.length())}\nCompressed path: ${zip.relativePath()}")
        }
    }

    private fun compress(rawPath: String, rawInput: String): ToolResult {
        val output = resolve(rawPath)
        // For example, "a.txt, ,docs" yields two inputs, a.txt and docs, because blank pieces are
        // dropped. A piece that escapes the sandbox throws here, before the output file is opened.
        val inputs = rawInput.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { resolve(it) }
        if (inputs.isEmpty()) return toolError("No input paths provided")
        output.parentFile?.mkdirs()
        ZipOutputStream(output.outputStream()).use { zip ->
            inputs.forEach { file -> addToZip(zip, file, file.relativePath(), output) }
        }
        return toolSuccess("Compressed to ${output.relativePath()} (${formatBytes(output.length())})")
    }

    private fun decompress(rawPath: String, rawDestination: String): ToolResult {
        val zip = resolve(rawPath)
        if (!zip.exists() || !zip.isFile) return toolError("Zip file not found: $rawPath")
        val destination = resolve(rawDestination)
        destination.mkdirs()
        var extracted = 0
        ZipInputStream(zip.inputStream()).use { stream ->
            while (true) {
                val entry = stream.nextEntry ?: break
                // canonicalFile collapses ".." segments, so the check below compares the entry's
                // real target location.
                val output = File(destination, entry.name).canonicalFile
                // Reject entries that would land outside the destination directory
                check(output.path.startsWith(destination.canonicalPath + File.separator) || output == destination.canonicalFile) {
                    "Blocked zip entry path traversal: ${entry.name}"
                }
                if (entry.isDirectory) {
                    output.mkdirs()
                } else {
                    output.parentFile?.mkdirs()
                    output.outputStream().use { stream.copyTo(it) }
                    // Only regular files are counted. Directory entries create folders but do not
                    // add to the count.
                    extracted++
                }
                stream.closeEntry()
            }
        }
        return toolSuccess("Extracted $extracted file(s) to ${destination.relativePath()}")
    }

    private fun addToZip(zip: ZipOutputStream, file: File, entryPath: String, output: File) {
        // The archive being written is never read into itself.
        if (file == output) return
        if (file.isDirectory) {
            // listFiles returns null when the directory cannot be read, and that case is treated
            // like an empty directory.
            val children = file.listFiles() ?: emptyArray()
            if (children.isEmpty()) {
                // A trailing slash marks a directory entry. trimEnd prevents a doubled slash.
                zip.putNextEntry(ZipEntry(entryPath.trimEnd('/') + "/"))
                zip.closeEntry()
            } else {
                // Child paths are built from the parent's entry path. trimStart drops a leading
                // slash when that path is empty.
                children.forEach { child ->
                    addToZip(zip, child, "$entryPath/${child.name}".trimStart('/'), output)
                }
            }
        } else {
            zip.putNextEntry(ZipEntry(entryPath.trimStart('/')))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    private fun resolve(rawPath: String): File {
        // Absolute paths are kept as given and relative ones are joined to the root, but both must
        // still land inside the sandbox.
        val file = if (File(rawPath).isAbsolute) File(rawPath) else File(sandboxRoot, rawPath)
        val root = sandboxRoot.canonicalFile
        val canonical = file.canonicalFile
        // The separator suffix stops a sibling such as /data/box2 from passing as inside
        // /data/box.
        if (canonical != root && !canonical.path.startsWith(root.path + File.separator)) {
            error("Path escapes sandbox: $rawPath")
        }
        return canonical
    }

    /**
     * For the root itself, relativeToOrNull gives an empty path, which is shown as ".". For a file
     * outside the root, the file's own path is used instead.
     */
    private fun File.relativePath(): String = canonicalFile.relativeToOrNull(sandboxRoot.canonicalFile)?.path?.ifEmpty { "." } ?: path
}
