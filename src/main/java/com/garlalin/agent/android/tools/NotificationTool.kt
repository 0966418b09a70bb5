package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject

class NotificationTool(
    private val notificationService: NotificationService,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "notification",
        description = "Schedule and manage local notifications. For simple one-off notifications only.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("schedule", "list", "cancel"),
                ),
                "title" to ToolProperty("string", "Notification title"),
                "body" to ToolProperty("string", "Notification body text"),
                "delay_seconds" to ToolProperty("integer", "Delay before showing"),
                "notification_id" to ToolProperty("string", "Notification ID for cancel"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "schedule" -> schedule(arguments)
            "list" -> list()
            "cancel" -> cancel(arguments)
            else -> toolError("Unknown action. Valid actions: schedule, list, cancel")
        }

    private fun schedule(arguments: JsonObject): ToolResult {
        val title = arguments.string("title") ?: return toolError("Missing title")
        val body = arguments.string("body").orEmpty()
        val delay = arguments.int("delay_seconds") ?: 0
        val record = notificationService.schedule(
            title = title,
            body = body,
            delaySeconds = delay,
            notificationId = arguments.string("notification_id"),
        ) ?: return toolError("Failed to schedule notification. Check notification permissions in Android settings.")
        return toolSuccess(
            "Notification scheduled: \"$title\" — in ${delay.coerceAtLeast(0)} seconds " +
                "[id: ${record.id}]",
        )
    }

    private fun list(): ToolResult {
        val pending = notificationService.list()
        if (pending.isEmpty()) return toolSuccess("No pending notifications.")
        return toolSuccess(
            buildString {
                appendLine("Pending notifications:")
                pending.take(20).forEach { entry ->
                    appendLine("- ${entry.title}: ${entry.body} [id: ${entry.id}] [${entry.formattedSchedule()}]")
                }
            }.trimEnd(),
        )
    }

    private fun cancel(arguments: JsonObject): ToolResult {
        val id = arguments.string("notification_id") ?: return toolError("Missing notification_id")
        return if (notificationService.cancel(id)) {
            toolSuccess("Notification cancelled: $id")
        } else {
            toolError("Notification not found: $id")
        }
    }
}
