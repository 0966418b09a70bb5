/*
 * Lets the agent create, list, change and cancel timed notifications, and holds the Android
 * helpers that turn a stored entry into an exact alarm. A tool call enters through execute, which
 * picks an action. The schedule, notify, set_timer and set_alarm actions all end in schedule,
 * which works out one absolute trigger time in epoch milliseconds and hands a ScheduledTaskEntry
 * to ScheduledTaskService. The top-level functions handle alarm registration, repeat maths,
 * permission checks, the channel, date parsing and display. An entry's id is what ties its alarm
 * to it, because the PendingIntent request code is the id's hashCode.
 */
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
import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garlalin.agent.android.state.JsonFileScheduledTaskStore
import com.garlalin.agent.android.state.ScheduledTaskStore
import java.io.File
import java.time.LocalDateTime
import java.time.format.FormatStyle
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

/**
 * Exposes the scheduling actions as one tool and leaves storage and alarm registration to the
 * injected ScheduledTaskService.
 */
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
        // A missing action becomes an empty string, so it falls through to the else error instead
        // of throwing.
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

    /**
     * The mode is stored on the entry and put into the alarm intent, so schedule and notify differ
     * only in the default title and that stored value.
     */
    private fun schedule(arguments: JsonObject, context: ToolExecutionContext, mode: String): ToolResult {
        // Only a missing title gets a default; an empty string passed by the caller is kept.
        val title = arguments.string("title") ?: if (mode == "notify") "Reminder" else "Scheduled Task"
        val body = arguments.string("body").orEmpty()
        val triggerAt = resolveTriggerAt(arguments) ?: return toolError("No valid time specified. Use delay_seconds/minutes/hours or date parameter.")
        val draft = ScheduledTaskEntry(
            id = arguments.string("task_id") ?: UUID.randomUUID().toString(),
            title = title,
            body = body,
            triggerAtEpochMillis = triggerAt,
            repeatInterval = ScheduledTaskRepeatInterval.fromRaw(arguments.string("repeat_interval")) ?: ScheduledTaskRepeatInterval.NONE,
            mode = mode,
            sourceConversationId = context.conversationId,
        )
        // A null result from the service is reported as a scheduling failure.
        val created = scheduledTaskService.schedule(draft) ?: return toolError("Failed to schedule task. Check Android notification permissions.")
        return toolSuccess(
            buildString {
                appendLine("Task scheduled!")
                appendLine("ID: ${created.id}")
                appendLine("Title: ${created.title}")
                appendLine("Fire at: ${created.formattedTrigger()}")
                append("Repeat: ${created.repeatInterval.rawValue}")
            }.trimEnd(),
        )
    }

    private fun listTasks(): ToolResult {
        val tasks = scheduledTaskService.list()
        if (tasks.isEmpty()) {
            return toolSuccess("No scheduled tasks.")
        }

        // Output is capped at the first 50 tasks in the order the service returns them, and each
        // body is cut to 100 characters.
        val lines = tasks.take(50).joinToString(separator = "\n") { task ->
            buildString {
                append("- ${task.title}")
                append(" [id: ${task.id}]")
                append(" [at: ${task.formattedTrigger()}]")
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
        // The entry is found by scanning the full list, so an update never creates a task whose id
        // is unknown.
        val existing = scheduledTaskService.list().firstOrNull { it.id == taskId }
            ?: return toolError("Scheduled task not found: $taskId")

        // Each argument that is absent keeps the existing value, and mode and id are never changed
        // here; a new conversation id replaces the old one only when the context has one.
        val updated = existing.copy(
            title = arguments.string("title") ?: existing.title,
            body = arguments.string("body") ?: existing.body,
            triggerAtEpochMillis = resolveTriggerAt(arguments) ?: existing.triggerAtEpochMillis,
            repeatInterval = ScheduledTaskRepeatInterval.fromRaw(arguments.string("repeat_interval")) ?: existing.repeatInterval,
            sourceConversationId = context.conversationId ?: existing.sourceConversationId,
        )
        // A null result from the service is treated as failure; on success the reply is built from
        // the local copy.
        scheduledTaskService.update(updated) ?: return toolError("Failed to update scheduled task: $taskId")
        return toolSuccess("Scheduled task updated: ${updated.id} at ${updated.formattedTrigger()}")
    }

    private fun setTimer(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // The duration is turned into a delay_seconds argument, so a timer is a notify task that
        // fires that many seconds from now.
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
        // Only a strict two-digit 24-hour pattern parses; any parse error becomes the invalid-time
        // reply.
        val time = runCatching { LocalTime.parse(timeValue, DateTimeFormatter.ofPattern("HH:mm")) }.getOrNull()
            ?: return toolError("Invalid alarm time. Use HH:mm 24-hour format.")
        val zone = ZoneId.systemDefault()
        val now = Instant.now().atZone(zone)
        // The alarm time is placed on today's date in the device's default zone.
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
                // The local date-time is written without an offset, so parseScheduledDate reads it
                // back through its local fallback in the same zone.
                put("date", JsonPrimitive(fireAt.toLocalDateTime().toString()))
            },
            context = context,
            mode = "notify",
        )
    }

    /**
     * An explicit date always wins; the delay fields are used only when date is missing or
     * unparseable.
     */
    private fun resolveTriggerAt(arguments: JsonObject): Long? {
        val absoluteDate = arguments.string("date")?.let(::parseScheduledDate)
        if (absoluteDate != null) {
            return absoluteDate.toEpochMilli()
        }

        // The three delays are summed into seconds, e.g. delay_minutes 5 plus delay_hours 1 gives
        // 300 + 3600 = 3900 seconds, which is 3,900,000 ms after now.
        val totalDelaySeconds = (arguments.int("delay_seconds") ?: 0) +
            (arguments.int("delay_minutes") ?: 0) * 60 +
            (arguments.int("delay_hours") ?: 0) * 3600
        // A total of zero or below means no usable time, and the callers report that as an error.
        if (totalDelaySeconds <= 0) {
            return null
        }
        return System.currentTimeMillis() + totalDelaySeconds * 1000L
    }
}

/**
 * Every notification for scheduled tasks posts to this channel id, which createScheduleTaskChannel
 * registers.
 */
internal const val AGENT_SCHEDULE_TASK_CHANNEL_ID: String = "agent_scheduled_tasks"

/**
 * The keys below name the intent extras that scheduleTaskAlarm fills from an entry for
 * AgentScheduledTaskReceiver.
 */
internal const val EXTRA_SCHEDULED_TASK_ID: String = "scheduled_task_id"

internal const val EXTRA_SCHEDULED_TASK_TITLE: String = "scheduled_task_title"

internal const val EXTRA_SCHEDULED_TASK_BODY: String = "scheduled_task_body"

internal const val EXTRA_SCHEDULED_TASK_REPEAT: String = "scheduled_task_repeat"

internal const val EXTRA_SCHEDULED_TASK_MODE: String = "scheduled_task_mode"

private const val EXTRA_SCHEDULED_TASK_CONVERSATION_ID: String = "extra_scheduled_task_conversation_id"

/**
 * Tries an instant with a zone offset or Z first, then a plain local date-time taken in the system
 * default zone; if both fail the result is null.
 */
internal fun parseScheduledDate(value: String): Instant? =
  runCatching { Instant.parse(value) }.getOrNull()
    ?: runCatching { LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant() }.getOrNull()

internal fun createScheduleTaskChannel(context: Context) {
  val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val channel = NotificationChannel(
    AGENT_SCHEDULE_TASK_CHANNEL_ID,
    "Agent Scheduled Tasks",
    NotificationManager.IMPORTANCE_DEFAULT,
  ).apply {
    description = "Scheduled reminders and task notifications created by the Android agent."
  }
  // The channel is registered under the fixed id, so any notification for that id lands in it.
  manager.createNotificationChannel(channel)
}

internal fun scheduleTaskAlarm(
  context: Context,
  alarmManager: AlarmManager,
  entry: ScheduledTaskEntry,
) {
  val intent = Intent(context, AgentScheduledTaskReceiver::class.java).apply {
    putExtra(EXTRA_SCHEDULED_TASK_ID, entry.id)
    putExtra(EXTRA_SCHEDULED_TASK_TITLE, entry.title)
    putExtra(EXTRA_SCHEDULED_TASK_BODY, entry.body)
    putExtra(EXTRA_SCHEDULED_TASK_REPEAT, entry.repeatInterval.rawValue)
    putExtra(EXTRA_SCHEDULED_TASK_MODE, entry.mode)
  }
  // Using the id's hashCode as request code gives each task its own PendingIntent, and
  // FLAG_UPDATE_CURRENT swaps in the new extras when the same id is scheduled again.
  val pendingIntent = PendingIntent.getBroadcast(
    context,
    entry.id.hashCode(),
    intent,
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
  // Never schedule in the past: fire at least one second from now.
  alarmManager.setExactAndAllowWhileIdle(
    AlarmManager.RTC_WAKEUP,
    maxOf(entry.triggerAtEpochMillis, System.currentTimeMillis() + 1000L),
    pendingIntent,
  )
}

internal fun cancelScheduledTaskAlarm(context: Context, alarmManager: AlarmManager, taskId: String) {
  // PendingIntent matching ignores extras, so this bare intent with the same component and request
  // code finds the one made in scheduleTaskAlarm.
  val pendingIntent = PendingIntent.getBroadcast(
    context,
    taskId.hashCode(),
    Intent(context, AgentScheduledTaskReceiver::class.java),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
  alarmManager.cancel(pendingIntent)
  // Cancelling the PendingIntent too, not just the alarm, drops the stored intent along with it.
  pendingIntent.cancel()
}

/**
 * The step is added in the device's zone, so daily and weekly repeats keep the same wall-clock
 * time across daylight-saving changes; NONE returns the input time unchanged.
 */
internal fun nextTriggerAt(currentEpochMillis: Long, repeat: ScheduledTaskRepeatInterval): Long {
  val zone = ZoneId.systemDefault()
  val current = Instant.ofEpochMilli(currentEpochMillis).atZone(zone)
  return when (repeat) {
    ScheduledTaskRepeatInterval.NONE -> current
    ScheduledTaskRepeatInterval.HOURLY -> current.plusHours(1)
    ScheduledTaskRepeatInterval.DAILY -> current.plusDays(1)
    ScheduledTaskRepeatInterval.WEEKLY -> current.plusWeeks(1)
  }.toInstant().toEpochMilli()
}

/**
 * The app-wide notification switch is checked first; on Android 13 and later the
 * POST_NOTIFICATIONS runtime permission must also be granted.
 */
internal fun scheduleNotificationsEnabled(context: Context): Boolean {
  val appNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
  if (!appNotificationsEnabled) {
    return false
  }
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
  }
  return true
}

internal fun scheduledTaskStoreFor(context: Context): ScheduledTaskStore {
  // All tasks live in one JSON file under the app's private files directory.
  return JsonFileScheduledTaskStore(File(context.filesDir, "data/scheduled-tasks.json"))
}

/**
 * Shows the trigger in the device's locale and zone with a medium date and short time, and falls
 * back to the raw millisecond number if formatting throws.
 */
internal fun ScheduledTaskEntry.formattedTrigger(): String {
  return runCatching {
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
      .withZone(ZoneId.systemDefault())
    formatter.format(Instant.ofEpochMilli(triggerAtEpochMillis))
  }.getOrDefault(triggerAtEpochMillis.toString())
}

/**
 * Copies every argument first and then runs the block, so keys put in the block replace the copied
 * values with the same key.
 */
internal fun buildJsonObjectFrom(arguments: JsonObject, mutate: JsonObjectBuilder.() -> Unit): JsonObject =
  buildJsonObject {
    arguments.forEach { (key, value) -> put(key, value) }
    mutate()
  }
