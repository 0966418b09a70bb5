/*
 * Exposes sharing to the agent as a tool named share. execute reads the action argument and pulls
 * the parameter that action needs. It then calls the matching ShareService method and turns the
 * Boolean result into a success or error result. All platform work sits in the injected service;
 * the tool only checks arguments and words the reply.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * Share content via platform share sheet.
 */
class ShareTool(
    private val shareService: ShareService
) : AndroidAgentTool {
    /**
     * The action enum lists the four accepted values. Only action is required, because each of the
     * other parameters matters to just one branch.
     */
    override val definition = ToolDefinition(
        name = "share",
        description = "Share text, URLs, images and files using the Android share sheet.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("share_text", "share_url", "share_image", "share_file")),
                "text" to ToolProperty("string", "Text content to share"),
                "url" to ToolProperty("string", "URL to share"),
                "file_path" to ToolProperty("string", "Path to file to share"),
                "image_path" to ToolProperty("string", "Path to image file to share"),
            ),
            required = listOf("action")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes an empty string, which falls to the else branch and yields the
        // unknown-action error.
        val action = arguments.string("action") ?: ""

        return when (action) {
            "share_text" -> {
                // A missing parameter returns an error at once, before the service is called;
                // every branch follows this pattern.
                val text = arguments.string("text") ?: return toolError("Missing 'text' parameter")
                if (shareService.shareText(text)) toolSuccess("Share sheet presented with text content")
                else toolError("Failed to share text")
            }
            "share_url" -> {
                val url = arguments.string("url") ?: return toolError("Missing 'url' parameter")
                // Here text is optional and is passed on as null when absent.
                val text = arguments.string("text")
                if (shareService.shareUrl(url, text)) toolSuccess("Share sheet presented with URL: $url")
                else toolError("Failed to share URL: $url")
            }
            "share_image" -> {
                val path = arguments.string("image_path") ?: return toolError("Missing 'image_path' parameter")
                // Success reports only the file name, for example photo.png for
                // /sdcard/a/photo.png, while the failure message keeps the full path.
                if (shareService.shareImage(path)) toolSuccess("Share sheet presented with image: ${File(path).name}")
                else toolError("Failed to share image: $path")
            }
            "share_file" -> {
                val path = arguments.string("file_path") ?: return toolError("Missing 'file_path' parameter")
                if (shareService.shareFile(path)) toolSuccess("Share sheet presented with file: ${File(path).name}")
                else toolError("Failed to share file: $path")
            }
            else -> toolError("Unknown action. Valid actions: share_text, share_url, share_image, share_file")
        }
    }
}
