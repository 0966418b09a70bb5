/*
 * Lets the agent list or run app shortcuts through the injected ShortcutService, with list and run
 * as the only accepted actions. list formats the service's entries into a bulleted reply. run
 * passes the name and optional input to the service and reports whether it was accepted.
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
 * Run registered Android shortcuts.
 */
class ShortcutsTool(
    private val shortcutService: ShortcutService
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "shortcuts",
        description = "Run Android Spectrion app shortcuts by name or list the available shortcuts.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Shortcut action", listOf("run", "list")),
                "name" to ToolProperty("string", "Shortcut name for run"),
                "input" to ToolProperty("string", "Optional input payload"),
            ),
            required = listOf("action")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // An absent action becomes empty and ends in the unknown-action error.
        val action = arguments.string("action") ?: ""

        return when (action) {
            "list" -> {
                val shortcuts = shortcutService.listShortcuts()
                // An empty list is a success, not an error, so the caller sees a plain notice.
                if (shortcuts.isEmpty()) return toolSuccess("No Android shortcuts are currently available.")
                toolSuccess(buildString {
                    appendLine("Available Android shortcuts:")
                    appendLine()
                    // An entry with id flash, name Flashlight and description Toggle light becomes
                    // the line - Flashlight (`flash`): Toggle light; trimEnd then drops the last
                    // newline.
                    shortcuts.forEach { append("- ${it.displayName} (`${it.id}`): ${it.description}\n") }
                }.trimEnd())
            }
            "run" -> {
                val name = arguments.string("name") ?: return toolError("Missing 'name' parameter. Specify the shortcut name to run.")
                // Input is passed on as given, even when blank. A false return is reported as an
                // unknown or unavailable shortcut.
                val isRun = shortcutService.runShortcut(name, arguments.string("input"))
                if (!isRun) return toolError("Unknown or unavailable Android shortcut: $name")
                // Blank input counts as none for the note only, so an input of "  " adds no note
                // even though it still reached the service.
                val input = arguments.string("input")?.ifBlank { null }
                val inputNote = if (input != null) "\nInput was supplied and will be ignored unless the target shortcut handles it." else ""
                toolSuccess("Running Android shortcut: \"$name\"$inputNote")
            }
            else -> toolError("Unknown action. Use: run, list")
        }
    }
}
