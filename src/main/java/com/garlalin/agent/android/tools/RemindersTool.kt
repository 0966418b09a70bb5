/*
 * Exposes reminder management to the agent as a tool. execute reads the action argument and routes
 * to create, list or complete, and each of these works through the injected ReminderStore. create
 * can schedule a notification through the optional NotificationService and stores the returned id
 * with the reminder. complete cancels that notification before marking the entry done. Two
 * internal helpers parse instant strings with Instant.parse and format instants for display in the
 * device's zone.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.ReminderEntry
import com.garlalin.agent.android.state.ReminderStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import kotlinx.serialization.json.JsonObject

class RemindersTool(
    private val store: ReminderStore,
    private val notificationService: NotificationService? = null,
) : AndroidAgentTool {
    override val definition: ToolDefinition =
        ToolDefinition(
            name = "reminders",
            description = "Manage app-local reminders on Android. This is the Android replacement for iOS Reminders.",
            parameters =
                ToolParameters(
                    properties =
                        mapOf(
                            "action" to ToolProperty("string", "Action to perform", listOf("create", "list", "complete")),
                            "title" to ToolProperty("string", "Reminder title for create"),
                            "due_date" to ToolProperty("string", "Due date in ISO8601 format"),
                            "reminder_id" to ToolProperty("string", "Reminder ID for complete"),
                        ),
                    required = listOf("action"),
                ),
        )

    /**
     * A missing action becomes an empty string, which falls to the else branch and returns an
     * error result rather than throwing.
     */
    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "create" -> create(arguments)
            "complete" -> complete(arguments)
            "list" -> list()
            else -> toolError("Unknown action. Valid actions: create, list, complete")
        }

    private fun create(arguments: JsonObject): ToolResult {
        val title = arguments.string("title") ?: return toolError("Missing title for reminder")
        val dueDateRaw = arguments.string("due_date")
        // An absent due_date is allowed and gives an undated reminder. A present but unparsable
        // one aborts the whole create with an error instead of silently dropping the date.
        val dueDate =
            when {
                dueDateRaw == null -> null
                else -> dueDateRaw.parseIsoInstant() ?: return toolError("Missing or invalid due_date (ISO8601)")
            }
        val id = UUID.randomUUID().toString()
        // A notification is scheduled only for a due date still in the future, and only when a
        // service was injected; otherwise notificationId stays null. The delay is whole seconds
        // from now, floored at 1, so a date 90 s ahead gives 90. The tag "reminder-$id" ties the
        // notification to this reminder.
        val notificationId =
            dueDate
                ?.takeIf { it.isAfter(Instant.now()) }
                ?.let { notificationService?.schedule("Reminder: $title", "Reminder is due now.", (it.epochSecond - Instant.now().epochSecond).coerceAtLeast(1).toInt(), "reminder-$id")?.id }
        // The due date is stored as the Instant's ISO string, which list later reparses with
        // parseIsoInstant.
        store.create(ReminderEntry(id = id, title = title, dueDate = dueDate?.toString(), notificationId = notificationId))
        return toolSuccess("""Reminder created: "$title"""")
    }

    private fun list(): ToolResult {
        val reminders = store.listIncomplete()
        if (reminders.isEmpty()) return toolSuccess("No incomplete reminders found.")
        return toolSuccess(buildString {
            appendLine("Incomplete reminders:")
            // Only the first 20 incomplete reminders are shown, numbered from 1. Each id is
            // printed so that a later complete call can reference it.
            reminders.take(20).forEachIndexed { index, reminder ->
                append("${index + 1}. ${reminder.title}")
                // A stored date that fails to parse is simply left out of that line.
                reminder.dueDate?.parseIsoInstant()?.let { append(" (due: ${it.formatInstant()})") }
                appendLine(" [id: ${reminder.id}]")
            }
        }.trimEnd())
    }

    /**
     * Fetches the reminder first so its notification can be cancelled before completion. An
     * unknown id is reported as "Reminder not found" at either lookup.
     */
    private fun complete(arguments: JsonObject): ToolResult {
        val id = arguments.string("reminder_id") ?: return toolError("Missing reminder_id")
        val existing = store.get(id) ?: return toolError("Reminder not found")
        existing.notificationId?.let { notificationService?.cancel(it) }
        // A null from store.complete is reported the same way as a missing entry.
        val completed = store.complete(id) ?: return toolError("Reminder not found")
        return toolSuccess("Reminder \"${completed.title}\" marked as completed.")
    }
}

/**
 * Returns null instead of throwing for any text Instant.parse rejects, so callers can use ?: to
 * handle bad input.
 */
internal fun String.parseIsoInstant(): Instant? =
    runCatching { Instant.parse(this) }.getOrNull()

/**
 * Uses a medium date and short time in the JVM default zone and default locale, so the output
 * differs with device settings.
 */
internal fun Instant.formatInstant(): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(this)
