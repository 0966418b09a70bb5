/*
 * Exposes app and URL launching to the agent as the app_launcher tool by passing requests to an
 * injected AppLauncherService. execute reads the action argument and picks open, can_open or list.
 * It forwards the url and app strings to the service and turns the service's Boolean or map result
 * into a success or error ToolResult with a readable message. The tool keeps no state of its own
 * beyond the service reference.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.serialization.json.JsonObject

/**
 * Opens apps or URLs on behalf of the AI agent.
 */
class AppLauncherTool(
    private val launcherService: AppLauncherService,
) : AndroidAgentTool {

    /**
     * Only action is required by the schema; the need for url or app on open and can_open is
     * enforced inside execute instead.
     */
    override val definition = ToolDefinition(
        name = "app_launcher",
        description = "Open apps or URLs on the device. Supports open, can_open and list actions.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("open", "can_open", "list")),
                "url" to ToolProperty("string", "URL or URL scheme to open"),
                "app" to ToolProperty("string", "App shortcut name"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes an empty string, which matches no branch and ends in the
        // unknown-action error.
        return when (arguments.string("action").orEmpty()) {
            "open" -> {
                val url = arguments.string("url")
                val app = arguments.string("app")
                // Blank counts as missing, so the call proceeds when either value has text, and
                // both raw values, possibly null or blank, are handed to the service.
                if (url.isNullOrBlank() && app.isNullOrBlank()) {
                    toolError("Missing 'url' or 'app' parameter")
                } else if (launcherService.open(url, app)) {
                    toolSuccess("Opened: ${app ?: url}")
                } else {
                    toolError("Failed to open: ${app ?: url}")
                }
            }

            "can_open" -> {
                val url = arguments.string("url")
                val app = arguments.string("app")
                if (url.isNullOrBlank() && app.isNullOrBlank()) {
                    toolError("Missing 'url' or 'app' parameter")
                } else {
                    // can_open always yields a success result; a false answer is reported as text,
                    // not as a tool error.
                    val canOpen = launcherService.canOpen(url, app)
                    toolSuccess(if (canOpen) "Yes, can open ${app ?: url}" else "No, cannot open ${app ?: url}")
                }
            }

            "list" -> {
                val shortcuts = launcherService.listShortcuts()
                if (shortcuts.isEmpty()) {
                    toolSuccess("No app shortcuts available.")
                } else {
                    // Each shortcut becomes one "- name: description" line in the map's iteration
                    // order.
                    val text = buildString {
                        appendLine("Available app shortcuts:")
                        for ((name, desc) in shortcuts) {
                            appendLine("- $name: $desc")
                        }
                    }
                    // trimEnd removes the newline left by the last appendLine so the message ends
                    // on text.
                    toolSuccess(text.trimEnd())
                }
            }

            else -> toolError("Unknown action. Valid actions: open, can_open, list")
        }
    }
}
