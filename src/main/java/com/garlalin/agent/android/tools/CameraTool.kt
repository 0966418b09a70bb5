/*
 * Exposes a camera agent tool that takes one image, from either the device camera or the photo
 * library, through the same capture service selected by a boolean. The capture's bytes are
 * returned inline as an image and its saved path as a file attachment. The text result points
 * follow-up work to the media tool's analyze or edit actions on that same path.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.camera.CameraCaptureService
import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import java.io.File
import kotlinx.serialization.json.JsonObject

class CameraTool(
    private val captureService: CameraCaptureService,
) : AndroidAgentTool {

    override val definition = ToolDefinition(
        name = "camera",
        description = "Capture a photo with the device camera or pick one from the photo library, then save it for Android media analysis.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("capture", "photo_library"),
                ),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes the empty string, reaches the error branch and is printed there
        // as "null".
        return when (arguments.string("action") ?: "") {
            "capture" -> capture(useCamera = true)
            "photo_library" -> capture(useCamera = false)
            else -> toolError("Unknown action: ${arguments.string("action")}. Use: capture, photo_library")
        }
    }

    private suspend fun capture(useCamera: Boolean): ToolResult {
        // A null capture covers both cancellation and unavailability, so the two cases are
        // reported with one error message.
        val capture = captureService.capture(useCamera)
            ?: return toolError("Image selection was cancelled or is unavailable on this Android runtime.")

        // The attachment's size comes from the saved file's length, not from the byte array
        // returned with the capture.
        val attachment = FileAttachment(
            name = File(capture.path).name,
            path = File(capture.path).absolutePath,
            size = File(capture.path).length(),
        )
        // Floors to whole kilobytes with a minimum of 1, so 1536 bytes shows 1 KB and 300 bytes
        // also shows 1 KB.
        val sizeKb = (capture.bytes.size / 1024).coerceAtLeast(1)
        val output = buildString {
            // The leading label is taken from the capture result, not chosen here from the
            // useCamera flag.
            append("${capture.sourceLabel} photo captured ($sizeKb KB). Saved to ${capture.path}. ")
            append("Use the 'media' tool with action 'analyze' and path '${capture.path}' to examine it, ")
            append("or action 'edit' with the same path to modify it.")
        }

        return ToolResult(
            content = output,
            isError = false,
            images = listOf(capture.bytes),
            files = listOf(attachment),
        )
    }
}
