/*
 * Exposes the clipboard to the agent as a tool whose required action argument picks reading,
 * writing or a presence check, each forwarded to the injected ClipboardService. Every outcome is
 * returned as human-readable text, with misuse reported through toolError rather than thrown.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject

class ClipboardTool(
    private val clipboardService: ClipboardService
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "clipboard",
        description = "Read from or write to the device clipboard. Supports read, write and has_content actions.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Clipboard action", enum = listOf("read", "write", "has_content")),
                "text" to ToolProperty("string", "Text to copy for write action")
            ),
            required = listOf("action")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes an empty string, which falls through to the unknown-action
        // error.
        return when (string(arguments, "action").orEmpty()) {
            "read" -> {
                // An empty string is treated like null, so both report that the clipboard is
                // empty.
                val content = clipboardService.read().text?.takeIf { it.isNotEmpty() }
                toolSuccess(content?.let { "Clipboard content:\n$it" } ?: "Clipboard is empty")
            }
            "write" -> {
                val text = string(arguments, "text") ?: return toolError("Missing text for write action.")
                clipboardService.write(text)
                // Only the first 100 characters are echoed back, with "..." added only when the
                // text is longer. A 150-character text shows 100 characters plus the ellipsis,
                // while exactly 100 shows none.
                toolSuccess("Copied to clipboard: ${text.take(100)}${if (text.length > 100) "..." else ""}")
            }
            "has_content" -> toolSuccess(if (clipboardService.hasContent()) "Clipboard has content." else "Clipboard is empty.")
            else -> toolError("Unknown action. Valid actions: read, write, has_content")
        }
    }
}
