/*
 * Routes a tool call by its "action" argument to image analysis, image editing, text-to-image
 * generation or video generation, all carried out by the injected MediaGateway. Input files named
 * in "path" and "paths" are resolved to existing files, read on the IO dispatcher and given a MIME
 * type from the name, the extension or the header bytes. Generated images and videos are written
 * through MediaOutputStore, and their saved locations are reported back in the result text.
 * Gateway failures are caught and returned as error results. The top-level helpers at the end hold
 * shared JSON settings, a request media type, data-URI encoding, MIME-to-extension mapping and
 * file-name sanitizing.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.util.Base64
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

/**
 * Relative input paths are looked up under searchRoots in list order, so the first root that holds
 * a matching regular file wins.
 */
class MediaTool(
    private val gateway: MediaGateway,
    private val outputStore: MediaOutputStore,
    private val searchRoots: List<File>,
) : AndroidAgentTool {
    /**
     * Only "action" and "question" are required; every other argument is optional and has a
     * fallback in the methods below.
     */
    override val definition: ToolDefinition = ToolDefinition(
        name = "media",
        description = """Unified image/video tool. Actions: analyze images or video, edit an input image, generate new images from text, or generate a short video from text description.""",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action: 'analyze' to understand/describe/OCR image or video, 'edit' to modify an attached image, 'generate' to create a new image from text, 'video' to generate a short video from text (English prompt) or image+text",
                    enum = listOf("analyze", "edit", "generate", "video"),
                ),
                "question" to ToolProperty(
                    type = "string",
                    description = "For 'analyze': what to ask about the image/video. For 'edit': editing instruction. For 'generate': image description. For 'video': ENGLISH prompt describing the video (detailed chronological description, under 200 words)",
                ),
                "model" to ToolProperty(
                    type = "string",
                    description = "Optional quality hint: fast (default) or quality",
                ),
                "path" to ToolProperty(
                    type = "string",
                    description = "Optional image/video file path for analyze/edit",
                ),
                "paths" to ToolProperty(
                    type = "string",
                    description = "Optional comma-separated image paths for analyze/edit",
                ),
                "seconds" to ToolProperty(
                    type = "number",
                    description = "For 'video': duration in seconds (1-20, default 3)",
                ),
                "quality" to ToolProperty(
                    type = "string",
                    description = "For 'video': quality preset — 'low' (256x384), 'medium' (384x512, default), 'high' (512x768), 'max' (768x1024)",
                ),
            ),
            required = listOf("action", "question"),
        ),
    )

    /**
     * Both required arguments are checked before dispatch, so an unknown action with no question
     * reports the missing question first.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val action = arguments.string("action") ?: return toolError("Missing action parameter")
        val question = arguments.string("question") ?: return toolError("Missing question/instruction parameter")
        return when (action) {
            "analyze" -> analyze(arguments, question)
            "edit" -> edit(arguments, question)
            "generate" -> generate(arguments, question)
            "video" -> generateVideo(arguments, question)
            else -> toolError("Unknown action: $action. Use 'analyze', 'edit', 'generate', or 'video'.")
        }
    }

    /**
     * Needs at least one resolvable input file. The catch clauses are tried in order:
     * authentication first, then gateway errors that carry their own message, then any other
     * throwable.
     */
    private suspend fun analyze(arguments: JsonObject, question: String): ToolResult {
        val inputs = loadMediaInputs(arguments)
        if (inputs.isEmpty()) {
            return toolError("No image or video available. Provide a file path.")
        }
        return try {
            ToolResult(content = gateway.analyze(MediaAnalyzeRequest(question, inputs)), isError = false)
        } catch (_: MediaAuthRequiredException) {
            toolError("Media analysis requires authentication. Please log in.")
        } catch (error: MediaGatewayException) {
            toolError(error.message ?: "Media analysis failed.")
        } catch (error: Throwable) {
            toolError("Media analysis failed: ${error.message ?: error}")
        }
    }

    /**
     * Unlike generation, editing refuses to run without an input image; the optional model hint is
     * passed on unchanged for resolveModel.
     */
    private suspend fun edit(arguments: JsonObject, question: String): ToolResult {
        val inputs = loadMediaInputs(arguments)
        if (inputs.isEmpty()) {
            return toolError("No image to edit. Provide a file path.")
        }
        val modelHint = arguments.string("model")
        return generateOrEdit(action = "edit", instruction = question, inputs = inputs, modelHint = modelHint)
    }

    /**
     * Any path arguments are ignored here; generation gets an empty input list.
     */
    private suspend fun generate(arguments: JsonObject, question: String): ToolResult {
        return generateOrEdit(action = "generate", instruction = question, inputs = emptyList(), modelHint = arguments.string("model"))
    }

    // ---- Video generation ----

    private suspend fun generateVideo(arguments: JsonObject, prompt: String): ToolResult {
        // Only the first resolved input is used, as an optional source image; with no paths the
        // video is generated from the prompt alone.
        val inputs = loadMediaInputs(arguments)
        val inputImage = inputs.firstOrNull()
        // Worked values: "25" is clamped to 20.0, "0.5" becomes 1.0, and a missing or non-numeric
        // value falls back to 3.0.
        val seconds = arguments.string("seconds")?.toDoubleOrNull()?.coerceIn(1.0, 20.0) ?: 3.0
        // The quality preset is not checked against the documented values; any string goes to the
        // gateway as-is.
        val quality = arguments.string("quality") ?: "medium"

        try {
            // A null gateway result ends with an error before anything is saved.
            val result = gateway.generateVideo(prompt, inputImage, seconds, quality)
                ?: return toolError("Video generation failed — server returned no result.")

            // A millisecond timestamp keeps file names apart across calls.
            val filename = "video_${System.currentTimeMillis()}.mp4"
            val saved = outputStore.saveVideo(result, filename)
            // toInt truncates, so a 2.7-second request is reported as "2s".
            return toolSuccess("Video generated (${seconds.toInt()}s, $quality quality).\nSaved to: ${saved.absolutePath}")
        } catch (error: Exception) {
            return toolError("Video generation failed: ${error.message}")
        }
    }

    /**
     * Shared by edit and generate; the action string picks the gateway call, the saved-file prefix
     * and the wording of messages.
     */
    private suspend fun generateOrEdit(
        action: String,
        instruction: String,
        inputs: List<MediaInput>,
        modelHint: String?,
    ): ToolResult {
        val model = resolveModel(modelHint)
        return try {
            val (text, images) = if (action == "edit") {
                gateway.edit(MediaEditRequest(instruction = instruction, items = inputs, model = model))
            } else {
                gateway.generate(instruction = instruction, model = model)
            }
            // Saved names use the "edited_image" or "generated_image" prefix.
            val files = outputStore.saveGenerated(images, if (action == "edit") "edited_image" else "generated_image")
            val summary = buildGeneratedSummary(action, model, text, files)
            // Image bytes are returned inline as well as the saved file attachments.
            ToolResult(
                content = summary,
                isError = false,
                images = images.map { it.bytes },
                files = files,
            )
        } catch (_: MediaAuthRequiredException) {
            toolError("Image $action requires authentication. Please log in.")
        } catch (error: MediaGatewayException) {
            toolError(error.message ?: "Image $action failed.")
        } catch (error: Throwable) {
            toolError("Image $action failed: ${error.message ?: error}")
        }
    }

    /**
     * Each file is read whole into memory, and the path order is kept. Every action calls this
     * before its try block, so a read failure is thrown to the caller instead of being turned into
     * an error result.
     */
    private suspend fun loadMediaInputs(arguments: JsonObject): List<MediaInput> {
        val paths = resolveInputPaths(arguments)
        if (paths.isEmpty()) return emptyList()
        return paths.map { file ->
            val bytes = withContext(Dispatchers.IO) { file.readBytes() }
            MediaInput(bytes = bytes, mimeType = detectMimeType(file, bytes))
        }
    }

    /**
     * "path" comes before the comma-split "paths". Example: path="a.png" and paths="a.png, ,b.png"
     * yield a.png then b.png, because blanks are dropped and duplicates are removed by absolute
     * path. Paths that do not resolve are dropped without an error.
     */
    private fun resolveInputPaths(arguments: JsonObject): List<File> {
        val rawPaths = buildList {
            val single = arguments.string("path")?.takeIf { it.isNotBlank() }
            if (single != null) add(single)
            val multiple = arguments.string("paths")
            if (multiple != null) {
                addAll(multiple.split(',').map { it.trim() }.filter { it.isNotBlank() })
            }
        }
        return rawPaths
            .mapNotNull(::resolvePath)
            .distinctBy { it.absolutePath }
    }

    /**
     * An absolute path is used directly only when it names an existing regular file. Every other
     * path, relative ones included, is tried under each search root and is never checked against
     * the working directory. Returns null when nothing matches.
     */
    private fun resolvePath(path: String?): File? {
        val rawPath = path?.trim().orEmpty()
        if (rawPath.isEmpty()) return null
        val directFile = File(rawPath)
        if (directFile.isAbsolute && directFile.exists() && directFile.isFile) return directFile
        return searchRoots
            .asSequence()
            .map { root -> File(root, rawPath) }
            .firstOrNull { candidate -> candidate.exists() && candidate.isFile }
    }

    /**
     * The lookup order is the JDK name-based guess, then the extension table, then a header check.
     * Example: "clip.bin" with "ftyp" at offset 4 gives video/mp4, while an unknown file with no
     * such header is labelled image/jpeg.
     */
    private fun detectMimeType(file: File, bytes: ByteArray): String {
        URLConnection.guessContentTypeFromName(file.name)?.let { guessed ->
            if (guessed.isNotBlank()) return guessed
        }
        return when (file.extension.lowercase()) {
            "mp4" -> "video/mp4"
            "m4v" -> "video/x-m4v"
            "mov" -> "video/quicktime"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> {
                // MP4-family containers carry "ftyp" at bytes 4..7
                if (bytes.size >= 12 && bytes.copyOfRange(4, 8).contentEquals("ftyp".toByteArray())) {
                    "video/mp4"
                } else {
                    "image/jpeg"
                }
            }
        }
    }

    /**
     * Matching ignores case; null and any unlisted hint, "fast" included, select the flash model.
     */
    private fun resolveModel(modelHint: String?): String {
        return when (modelHint?.lowercase()) {
            "pro", "quality", "gemini-pro" -> "google/gemini-3-pro-image-preview"
            else -> "google/gemini-2.5-flash-image"
        }
    }

    /**
     * Text returned by the model wins. Otherwise a count line is built, for example "Generated 2
     * image(s) using gemini-2.5-flash-image", keeping only the model name after the last slash.
     * The final trim drops the trailing newline.
     */
    private fun buildGeneratedSummary(
        action: String,
        model: String,
        text: String?,
        files: List<FileAttachment>,
    ): String {
        return buildString {
            append(
                if (!text.isNullOrBlank()) text
                else "${if (action == "edit") "Edited" else "Generated"} ${files.size} image(s) using ${model.substringAfterLast('/')}",
            )
            append('\n')
            if (files.isNotEmpty()) {
                append('\n')
                append("Saved files:")
                append('\n')
                files.forEach { file ->
                    append("- ${file.path}")
                    append('\n')
                }
            }
        }.trim()
    }
}

/**
 * Unknown keys in responses are skipped instead of failing decoding.
 */
internal val mediaJson = Json { ignoreUnknownKeys = true }

/**
 * JSON request body type with an explicit UTF-8 charset.
 */
internal val mediaJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * Example: a PNG input gives "data:image/png;base64," followed by the encoded bytes.
 */
internal fun MediaInput.toDataUri(): String =
    "data:$mimeType;base64,${Base64.getEncoder().encodeToString(bytes)}"

/**
 * Matching ignores case; unrecognized types fall back to "png", just like image/png itself.
 */
internal fun extensionForMimeType(mimeType: String): String {
    return when (mimeType.lowercase()) {
        "image/jpeg" -> "jpg"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/png" -> "png"
        else -> "png"
    }
}

/**
 * Each run of disallowed characters becomes one underscore, and underscores are then trimmed from
 * both ends. Example: "  my photo!.png" becomes "my_photo_.png". An input made only of disallowed
 * characters gives an empty string.
 */
internal fun sanitizeMediaName(value: String): String {
    return value.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')
}
