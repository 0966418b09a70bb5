package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.ScheduledTaskEntry
import com.garlalin.agent.android.state.ScheduledTaskRepeatInterval
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ScheduleTaskTool(
    private val scheduledTaskService: ScheduledTaskService,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "schedule_task",
        description = "Schedule reminders and recurring Android wake-up notifications. Supports schedule, notify, list, cancel, cancel_all, update, set_timer and set_alarm.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("schedule", "notify", "list", "cancel", "cancel_all", "update", "set_timer", "set_alarm"),
                ),
                "task_id" to ToolProperty(type = "string", description = "Task ID for cancel/update"),
                "title" to ToolProperty(type = "string", description = "Task title"),
                "body" to ToolProperty(type = "string", description = "Task body or instructions"),
                "delay_seconds" to ToolProperty(type = "integer", description = "Delay in seconds"),
                "delay_minutes" to ToolProperty(type = "integer", description = "Delay in minutes"),
                "delay_hours" to ToolProperty(type = "integer", description = "Delay in hours"),
                "date" to ToolProperty(type = "string", description = "Fire date in ISO-8601 format"),
                "repeat_interval" to ToolProperty(type = "string", description = "Repeat interval", enum = listOf("none", "hourly", "daily", "weekly")),
                "duration" to ToolProperty(type = "integer", description = "Timer duration in seconds"),
                "time" to ToolProperty(type = "string", description = "Alarm time in HH:mm format"),
                "label" to ToolProperty(type = "string", description = "Timer or alarm label"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes the empty string and lands in the unknown-action branch.
        return when (val action = arguments.string("action").orEmpty()) {
            "schedule", "notify" -> schedule(arguments, context, action)
            "list" -> listTasks()
            "cancel" -> cancel(arguments)
            "cancel_all" -> cancelAll()
            "update" -> update(arguments, context)
            "set_timer" -> setTimer(arguments, context)
            "set_alarm" -> setAlarm(arguments, context)
            else -> toolError("Unknown action. Use: schedule, notify, list, cancel, cancel_all, update, set_timer, set_alarm")
        }
    }

    private fun schedule(arguments: JsonObject, context: ToolExecutionContext, mode: String): ToolResult {
        // The default title depends on the mode: notify gives "Reminder", schedule gives
        // "Scheduled Task".
        val title = arguments.string("title") ?: if (mode == "notify") "Reminder" else "Scheduled Task"
        val body = arguments.string("body").orEmpty()
        val triggerAt = resolveTriggerAt(arguments) ?: return toolError("No valid time specified. Use delay_seconds/minutes/hours or date parameter.")
        val draft = ScheduledTaskEntry(
            id = arguments.string("task_id") ?: UUID.randomUUID().toString(),
            title = title,
            body = body,
            triggerAtEpochMillis = triggerAt,
            repeatInterval = ScheduledTaskRepeatInterval.fromRaw(arguments.string("repeat_interval")) ?: ScheduledTaskRepeatInterval.NONE,
            type = mode,
            sourceConversationId = context.conversationId,
        )
        // A null result from the service is reported as a permission problem, the likely cause for
        // a scheduling failure on Android.
        val created = scheduledTaskService.schedule(draft) ?: return toolError("Failed to schedule task. Check Android notification permissions.")
        return toolSuccess(
            buildString {
                appendLine("Task scheduled!")
                appendLine("ID: ${created.id}")
                appendLine("Title: ${created.title}")
                appendLine("Fire at: ${formattedTrigger(created)}")
                append("Repeat: ${created.repeatInterval.rawValue}")
            }.trimEnd(),
        )
    }

    private fun listTasks(): ToolResult {
        val tasks = scheduledTaskService.list()
        if (tasks.isEmpty()) {
            return toolSuccess("No scheduled tasks.")
        }

        // At most 50 tasks are listed and each body is cut to 100 characters to keep the reply
        // short.
        val lines = tasks.take(50).joinToString(separator = "\n") { task ->
            buildString {
                append("- ${task.title}")
                append(" [id: ${task.id}]")
                append(" [at: ${formattedTrigger(task)}]")
                append(" [repeat: ${task.repeatInterval.rawValue}]")
                if (task.body.isNotBlank()) {
                    append(" — ${task.body.take(100)}")
                }
            }
        }

        return toolSuccess("Scheduled tasks:\n$lines".trimEnd())
    }

    private fun cancel(arguments: JsonObject): ToolResult {
        val taskId = arguments.string("task_id") ?: return toolError("Missing 'task_id' parameter")
        val removed = scheduledTaskService.cancel(taskId)
        return if (removed) {
            toolSuccess("Cancelled scheduled task: $taskId")
        } else {
            toolError("Scheduled task not found: $taskId")
        }
    }

    private fun cancelAll(): ToolResult {
        val count = scheduledTaskService.cancelAll()
        return toolSuccess("Cancelled $count scheduled task(s).")
    }

    private fun update(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val taskId = arguments.string("task_id") ?: return toolError("Missing 'task_id' parameter")
        val existing = scheduledTaskService.list().firstOrNull { it.id == taskId }
            ?: return toolError("Scheduled task not found: $taskId")

        // Every field falls back to the stored value when absent, so an update with only task_id
        // still rewrites the entry and keeps its time. The id and type are always kept from the
        // existing entry.
        val updated = existing.copy(
            title = arguments.string("title") ?: existing.title,
            body = arguments.string("body") ?: existing.body,
            triggerAtEpochMillis = resolveTriggerAt(arguments) ?: existing.triggerAtEpochMillis,
            repeatInterval = ScheduledTaskRepeatInterval.fromRaw(arguments.string("repeat_interval")) ?: existing.repeatInterval,
            sourceConversationId = context.conversationId ?: existing.sourceConversationId,
        )
        scheduledTaskService.update(updated) ?: return toolError("Failed to update scheduled task: $taskId")
        return toolSuccess("Scheduled task updated: ${updated.id} at ${formattedTrigger(updated)}")
    }

    private fun setTimer(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val durationSeconds = arguments.int("duration") ?: return toolError("Missing 'duration' parameter for set_timer")
        return schedule(
            buildJsonObjectFrom(arguments) {
                put("action", JsonPrimitive("notify"))
                put("title", JsonPrimitive(arguments.string("label") ?: "Timer"))
                put("body", JsonPrimitive(arguments.string("body") ?: "Timer finished"))
                put("delay_seconds", JsonPrimitive(durationSeconds))
            },
            context = context,
            mode = "notify",
        )
    }

    private fun setAlarm(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val timeValue = arguments.string("time") ?: return toolError("Missing 'time' parameter for set_alarm")
        // Only strict two-digit HH:mm in 24-hour form parses; a value like "7:30" is rejected.
        val time = runCatching { LocalTime.parse(timeValue, DateTimeFormatter.ofPattern("HH:mm")) }.getOrNull()
            ?: return toolError("Invalid alarm time. Use HH:mm 24-hour format.")
        val zone = ZoneId.systemDefault()
        val now = Instant.now().atZone(zone)
        // The date comes from the system zone, so the alarm follows the device clock's wall time.
        var fireAt = now.toLocalDate().atTime(time).atZone(zone)
        // A time that has already passed today fires tomorrow.
        if (!fireAt.toInstant().isAfter(Instant.now())) {
            fireAt = fireAt.plusDays(1)
        }
        return schedule(
            buildJsonObjectFrom(arguments) {
                put("action", JsonPrimitive("notify"))
                put("title", JsonPrimitive(arguments.string("label") ?: "Alarm"))
                put("body", JsonPrimitive(arguments.string("body") ?: "Alarm"))
                // The local date-time is sent without a zone, so parseScheduledDate must read it
                // in the same zone for the alarm to land at the given HH:mm.
                put("date", JsonPrimitive(fireAt.toLocalDateTime().toString()))
            },
            context = context,
            mode = "notify",
        )
    }

    private fun resolveTriggerAt(arguments: JsonObject): Long? {
        // An absolute date wins over any delay fields; a date that fails parseScheduledDate is
        // ignored and the delays are tried instead, not reported as an error.
        val absoluteDate = arguments.string("date")?.let(::parseScheduledDate)
        if (absoluteDate != null) {
            return absoluteDate.toEpochMilli()
        }

        val totalDelaySeconds = (arguments.int("delay_seconds") ?: 0) +
            (arguments.int("delay_minutes") ?: 0) * 60 +
            (arguments.int("delay_hours") ?: 0) * 3600
        // A zero or negative total means no usable time, so the caller reports an error rather
        // than firing at once.
        if (totalDelaySeconds <= 0) {
            return null
        }
        // Every delay field is an Int and the sum is done in Int, so a very large delay_hours can
        // wrap before the widening to milliseconds; only the final multiply by 1000L is done in
        // Long. Example: delay_minutes=2, delay_hours=1 gives 120 + 3600 = 3720 s, or now +
        // 3,720,000 ms.
        return System.currentTimeMillis() + totalDelaySeconds * 1000L
    }
}
