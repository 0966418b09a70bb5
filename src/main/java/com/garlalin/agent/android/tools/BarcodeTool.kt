/*
 * Exposes barcode generation and image scanning as one agent tool that dispatches on the "action"
 * argument. Generation checks the data and format, normalizes EAN-13 input to thirteen digits, and
 * has the service render the image. It then saves that image through the output store and returns
 * both the saved file and the raw bytes. Scanning resolves the image path, passes the file to the
 * service, and formats the detected items as a numbered list. Service exceptions keep their own
 * message, while any other throwable gets a prefixed message.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * Relative image paths are tried against searchRoots in list order, so an earlier root shadows a
 * later one.
 */
class BarcodeTool(
    private val service: BarcodeService,
    private val outputStore: BarcodeOutputStore,
    private val searchRoots: List<File>
) : AndroidAgentTool {
    /**
     * Only "action" is enforced here; data and image_path are checked at execution, and format
     * falls back to qr when absent.
     */
    override val definition: ToolDefinition = ToolDefinition(
        name = "barcode",
        description = "Generate or scan barcodes and QR codes, including Code128, QR, Aztec, PDF417, and EAN-13.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(type = "string", description = "Action to perform", enum = listOf("generate", "scan_image")),
                "data" to ToolProperty(type = "string", description = "Data to encode when action=generate."),
                "format" to ToolProperty(type = "string", description = "Barcode format for generation.", enum = listOf("code128", "qr", "aztec", "pdf417", "ean13")),
                "image_path" to ToolProperty(type = "string", description = "Path to the image file to scan when action=scan_image.")
            ),
            required = listOf("action")
        )
    )

    /**
     * A missing action becomes an empty string and lands in the else branch.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "generate" -> generate(arguments)
            "scan_image" -> scanImage(arguments)
            else -> toolError("Unknown action: ${arguments.string("action")}. Use: generate, scan_image")
        }

    private suspend fun generate(arguments: JsonObject): ToolResult {
        // Whitespace-only data counts as missing.
        val rawData = arguments.string("data")?.takeIf { it.isNotBlank() }
            ?: return toolError("Missing 'data' parameter for barcode generation")
        // An unrecognized format name yields null from fromWireName, which produces the error
        // below.
        val format = BarcodeKind.fromWireName(arguments.string("format") ?: "qr")
            ?: return toolError("Unsupported format. Use: code128, qr, aztec, pdf417, ean13")
        // Only EAN-13 can fail here, and the count ignores non-digits, so "123-456" reports 6
        // digits.
        val normalizedData = normalizeData(rawData, format) ?: return toolError(
            "EAN-13 requires exactly 12 or 13 digits. Got ${rawData.filter(Char::isDigit).length} digits."
        )

        return try {
            val generated = service.generate(normalizedData, format)
            // The file name prefix comes from the format's wire name, not from the data.
            val saved = outputStore.saveGenerated(generated, "barcode_${format.wireName}")
            // The content echoes the normalized data, so 12-digit EAN-13 input shows the appended
            // check digit.
            ToolResult(
                content = "Generated ${format.displayName.uppercase()} barcode (${generated.width}x${generated.height} pixels) with data: $normalizedData\nSaved file: ${saved.path}",
                isError = false,
                files = listOf(saved),
                images = listOf(generated.bytes)
            )
        } catch (error: BarcodeServiceException) {
            toolError(error.message ?: "Failed to generate barcode")
        } catch (error: Throwable) {
            // When the message is null, the throwable's own string form is used.
            toolError("Failed to generate barcode: ${error.message ?: error}")
        }
    }

    private suspend fun scanImage(arguments: JsonObject): ToolResult {
        val path = arguments.string("image_path")?.takeIf { it.isNotBlank() }
            ?: return toolError("Missing 'image_path' parameter")
        // Null covers both a missing path and a path that names a directory.
        val file = resolvePath(path) ?: return toolError("Image file not found: $path")
        return try {
            val items = service.scanImage(file)
            if (items.isEmpty()) {
                // An empty scan is a successful result, not an error.
                ToolResult("No barcodes detected in the image.", false)
            } else {
                // trimEnd drops the newline left by the last appendLine; lines read "  1. [format]
                // payload".
                ToolResult(
                    buildString {
                        appendLine("Detected ${items.size} barcode(s):")
                        items.forEachIndexed { index, item ->
                            append("  ")
                            append(index + 1)
                            append(". [")
                            append(item.format)
                            append("] ")
                            appendLine(item.payload)
                        }
                    }.trimEnd(),
                    false
                )
            }
        } catch (error: BarcodeServiceException) {
            toolError(error.message ?: "Barcode scan failed")
        } catch (error: Throwable) {
            toolError("Barcode scan failed: ${error.message ?: error}")
        }
    }

    // Absolute paths are used as-is; otherwise the first search root containing the file wins.
    private fun resolvePath(path: String): File? {
        val direct = File(path)
        // An absolute path that is missing or is a directory still falls through to the search
        // roots.
        if (direct.isAbsolute && direct.exists() && direct.isFile) return direct
        // The sequence stops at the first root holding a regular file, and empty roots give null.
        return searchRoots.asSequence().map { File(it, path) }.firstOrNull { it.exists() && it.isFile }
    }

    private fun normalizeData(rawData: String, format: BarcodeKind): String? {
        // Other formats keep the raw data, including any non-digit characters.
        if (format != BarcodeKind.EAN13) return rawData
        val digits = rawData.filter(Char::isDigit)
        return when (digits.length) {
            // For 400638133393 the check digit is 1, giving 4006381333931.
            12 -> digits + computeEan13CheckDigit(digits)
            // A supplied thirteenth digit is accepted without checking it.
            13 -> digits
            else -> null
        }
    }

    // Digits at odd positions (0-based) are weighted by 3.
    private fun computeEan13CheckDigit(digits: String): Int {
        val sum = digits.mapIndexed { index, char ->
            val value = char.digitToInt()
            // For 400638133393 the even positions sum to 20 and the odd positions give 23×3=69,
            // for a total of 89.
            if (index % 2 == 0) value else value * 3
        }.sum()
        // The outer modulo maps a sum like 90 to 0 instead of 10; 89 gives 1.
        return (10 - (sum % 10)) % 10
    }
}

/**
 * Each run of disallowed characters becomes one underscore, and edge underscores are trimmed, so "
 * QR code!" becomes "QR_code".
 */
internal fun sanitizeBarcodeName(value: String): String =
    value.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')
