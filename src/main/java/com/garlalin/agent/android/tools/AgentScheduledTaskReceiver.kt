package com.garlalin.agent.android.tools

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.garlalin.agent.android.state.ScheduledTaskRepeatInterval

/**
 * Alarm target of scheduleTaskAlarm: posts the task's notification and, for a repeating task,
 * moves the stored entry to its next trigger and sets the alarm again.
 */
class AgentScheduledTaskReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val taskId = intent?.getStringExtra(EXTRA_SCHEDULED_TASK_ID) ?: return
        val notification = NotificationCompat.Builder(context, AGENT_SCHEDULE_TASK_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(intent.getStringExtra(EXTRA_SCHEDULED_TASK_TITLE).orEmpty())
            .setContentText(intent.getStringExtra(EXTRA_SCHEDULED_TASK_BODY).orEmpty())
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(taskId.hashCode(), notification)

        val repeat = ScheduledTaskRepeatInterval.fromRaw(intent.getStringExtra(EXTRA_SCHEDULED_TASK_REPEAT)) ?: return
        if (repeat == ScheduledTaskRepeatInterval.NONE) return
        val store = scheduledTaskStoreFor(context)
        val entry = store.get(taskId) ?: return
        val next = entry.copy(triggerAtEpochMillis = nextTriggerAt(entry.triggerAtEpochMillis, repeat))
        store.upsert(next)
        scheduleTaskAlarm(context, context.getSystemService(Context.ALARM_SERVICE) as AlarmManager, next)
    }
}
