/*
 * Exposes the haptics service to the agent as the haptics tool. The definition advertises the four
 * actions and their options. execute checks only the action name, packs every option into a
 * HapticCommand and turns the service's boolean into a success or error result. Style, type,
 * intensity and duration are not checked here; the service decides whether they fit the action.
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
 * Plays haptic feedback through the haptics service: impact (style), selection, notification
 * (type) or custom_pattern (intensity 0..1, duration in seconds).
 */
class HapticsTool(
    private val hapticsService: HapticsService,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "haptics",
        description = "Trigger haptic feedback on the Android device.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Haptic action", listOf("impact", "selection", "notification", "custom_pattern")),
                "style" to ToolProperty("string", "Impact style", listOf("light", "medium", "heavy", "soft", "rigid")),
                "type" to ToolProperty("string", "Notification type", listOf("success", "warning", "error")),
                "intensity" to ToolProperty("number", "Intensity 0.0-1.0 for custom_pattern"),
                "duration" to ToolProperty("number", "Duration in seconds for custom_pattern"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val action = arguments.string("action").orEmpty()
        // A missing action becomes an empty string, which fails this check just like an unknown
        // name, so the model gets the list of valid actions back.
        if (action !in setOf("impact", "selection", "notification", "custom_pattern")) {
            return toolError("Unknown action. Valid actions: impact, selection, notification, custom_pattern")
        }
        // Every option is copied into the command whether or not the chosen action uses it; for
        // example, style is passed along even for a selection.
        val command = HapticCommand(
            action = action,
            style = arguments.string("style"),
            type = arguments.string("type"),
            intensity = arguments.double("intensity"),
            durationSeconds = arguments.double("duration"),
        )
        // A false from the service covers two cases, an unsupported device and an unknown style or
        // type, so the error text names both.
        return if (hapticsService.perform(command)) {
            toolSuccess("Haptic feedback played: $action")
        } else {
            toolError("Haptic feedback is not available on this device or the style/type is unknown.")
        }
    }
}
