/*
 * Implements a "notification" agent tool that reads an "action" argument and routes schedule, list
 * and cancel requests to a NotificationService, turning each outcome into a ToolResult message.
 * The file also holds shared helpers: a channel id and intent-extra key constants, a formatter
 * that renders a record's scheduled time, a check that notifications can currently be posted, and
 * a factory for a JSON-file-backed NotificationStore.
 */
package com.garlalin.agent.android.tools

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.JsonFileNotificationStore
import com.garlalin.agent.android.state.NotificationStore
import com.garlalin.agent.android.state.ScheduledNotificationRecord
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.json.JsonObject

class NotificationTool(
    private val notificationService: NotificationService,
) : AndroidAgentTool {
    /**
     * Only "action" is required by the schema, so each action handler checks for its own fields
     * itself.
     */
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

    /**
     * A missing or non-string action becomes "" through orEmpty and falls into the error branch,
     * as any unrecognised value does.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "schedule" -> schedule(arguments)
            "list" -> list()
            "cancel" -> cancel(arguments)
            else -> toolError("Unknown action. Valid actions: schedule, list, cancel")
        }

    private fun schedule(arguments: JsonObject): ToolResult {
        // Title is the only mandatory schedule field; body defaults to "" and a missing
        // delay_seconds defaults to 0.
        val title = arguments.string("title") ?: return toolError("Missing title")
        val body = arguments.string("body").orEmpty()
        val delay = arguments.int("delay_seconds") ?: 0
        // A null return from the service is treated as failure, and the message points the user to
        // the permission settings; an absent notification_id is passed on as null.
        val record = notificationService.schedule(
            title = title,
            body = body,
            delaySeconds = delay,
            notificationId = arguments.string("notification_id"),
        ) ?: return toolError("Failed to schedule notification. Check notification permissions in Android settings.")
        // Clamping applies only to the reply text: a delay of -5 is passed to the service
        // unchanged but is reported as "in 0 seconds".
        return toolSuccess(
            "Notification scheduled: \"$title\" — in ${delay.coerceAtLeast(0)} seconds " +
                "[id: ${record.id}]",
        )
    }

    private fun list(): ToolResult {
        val pending = notificationService.list()
        // An empty list gets its own message rather than a header with no entries.
        if (pending.isEmpty()) return toolSuccess("No pending notifications.")
        return toolSuccess(
            buildString {
                appendLine("Pending notifications:")
                // At most the first 20 entries are shown, and nothing in the reply says that more
                // were left out.
                pending.take(20).forEach { entry ->
                    appendLine("- ${entry.title}: ${entry.body} [id: ${entry.id}] [${entry.formattedSchedule()}]")
                }
            }.trimEnd(),
        )
    }

    private fun cancel(arguments: JsonObject): ToolResult {
        val id = arguments.string("notification_id") ?: return toolError("Missing notification_id")
        // The service reports whether it found the id; false becomes an error rather than a silent
        // success.
        return if (notificationService.cancel(id)) {
            toolSuccess("Notification cancelled: $id")
        } else {
            toolError("Notification not found: $id")
        }
    }
}

internal const val AGENT_NOTIFICATION_CHANNEL_ID = "agent_runtime_notifications"

internal const val EXTRA_NOTIFICATION_ID = "notification_id"

internal const val EXTRA_NOTIFICATION_TITLE = "notification_title"

internal const val EXTRA_NOTIFICATION_BODY = "notification_body"

/**
 * Renders the stored epoch millis in the device's default time zone, with a medium date and a
 * short time; if formatting throws, the raw millis value such as "1700000000000" is returned
 * instead.
 */
internal fun ScheduledNotificationRecord.formattedSchedule(): String =
    runCatching {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(scheduledAtEpochMillis))
    }.getOrElse { scheduledAtEpochMillis.toString() }

internal fun notificationsEnabled(context: Context): Boolean {
    // If the user has turned off the app's notifications, the result is false on every API level,
    // before the runtime permission is checked.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
    // The runtime permission only exists from Android 13 (API 33) on.
    return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * The store file lives under the app's private files directory, at data/notifications.json.
 */
internal fun notificationStoreFor(context: Context): NotificationStore =
    JsonFileNotificationStore(File(context.filesDir, "data/notifications.json"))
