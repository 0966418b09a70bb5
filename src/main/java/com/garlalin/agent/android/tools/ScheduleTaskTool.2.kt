package com.garlalin.agent.android.tools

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
import com.garlalin.agent.android.state.ScheduledTaskEntry
import com.garlalin.agent.android.state.ScheduledTaskRepeatInterval
import com.garlalin.agent.android.state.ScheduledTaskStore
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

private const val AGENT_SCHEDULE_TASK_CHANNEL_ID: String = "agent_scheduled_tasks"

private const val EXTRA_SCHEDULED_TASK_ID: String = "scheduled_task_id"

private const val EXTRA_SCHEDULED_TASK_TITLE: String = "scheduled_task_title"

private const val EXTRA_SCHEDULED_TASK_BODY: String = "scheduled_task_body"

private const val EXTRA_SCHEDULED_TASK_REPEAT: String = "scheduled_task_repeat"

private const val EXTRA_SCHEDULED_TASK_MODE: String = "scheduled_task_mode"

private const val EXTRA_SCHEDULED_TASK_CONVERSATION_ID: String = "extra_scheduled_task_conversation_id"

/**
 * Accepts an ISO instant with offset first, then a local date-time read in the device zone;
 * returns null when neither parses.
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
  // The request code is the task id's hash, so rescheduling the same id replaces its pending
  // alarm, and two ids with equal hashes share one slot.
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

/**
 * Rebuilds the intent without extras; PendingIntent matching ignores extras, so the same request
 * code and receiver find the alarm set by scheduleTaskAlarm.
 */
internal fun cancelScheduledTaskAlarm(context: Context, alarmManager: AlarmManager, taskId: String) {
  val pendingIntent = PendingIntent.getBroadcast(
    context,
    taskId.hashCode(),
    Intent(context, AgentScheduledTaskReceiver::class.java),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )
  alarmManager.cancel(pendingIntent)
  // Also cancels the PendingIntent itself so a later getBroadcast with FLAG_NO_CREATE would no
  // longer find it.
  pendingIntent.cancel()
}

/**
 * Adds calendar units in the device zone, so a daily task keeps its wall-clock time across a DST
 * shift; NONE returns the input unchanged.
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
 * Both the app-level switch and, from API 33, the POST_NOTIFICATIONS runtime grant must be on.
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
  // Path is relative to the app's private files directory.
  return JsonFileScheduledTaskStore(File(context.filesDir, "data/scheduled-tasks.json"))
}

/**
 * Falls back to the raw epoch millis if localized formatting throws.
 */
internal fun ScheduledTaskEntry.formattedTrigger(): String {
  return runCatching {
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
      .withZone(ZoneId.systemDefault())
    formatter.format(Instant.ofEpochMilli(triggerAtEpochMillis))
  }.getOrDefault(triggerAtEpochMillis.toString())
}

/**
 * Copies every argument first, so keys set in mutate override existing ones.
 */
internal fun buildJsonObjectFrom(arguments: JsonObject, mutate: JsonObjectBuilder.() -> Unit): JsonObject =
  buildJsonObject {
    arguments.forEach { (key, value) -> put(key, value) }
    mutate()
  }
