/*
 * Schedules, lists and cancels task alarms through AlarmManager while keeping a ScheduledTaskStore
 * in step, so each alarm set or cleared here is matched by an upsert or removal in the store.
 * schedule must pass the scheduleNotificationsEnabled check before the channel and alarm are set
 * and the entry is stored, and update is simply cancel followed by schedule.
 */
package com.garlalin.agent.android.tools

import android.app.AlarmManager
import android.content.Context

import com.garlalin.agent.android.state.ScheduledTaskEntry
import com.garlalin.agent.android.state.ScheduledTaskRepeatInterval
import com.garlalin.agent.android.state.ScheduledTaskStore

class AndroidScheduledTaskService(
    private val context: Context,
    private val store: ScheduledTaskStore = scheduledTaskStoreFor(context),
) : ScheduledTaskService {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    override fun schedule(entry: ScheduledTaskEntry): ScheduledTaskEntry? {
        if (!scheduleNotificationsEnabled(context)) {
            return null
        }

        createScheduleTaskChannel(context)
        scheduleTaskAlarm(context, alarmManager, entry)
        store.upsert(entry)
        return entry
    }

    override fun list(): List<ScheduledTaskEntry> {
        val now = System.currentTimeMillis()
        // One-shot (NONE) entries whose trigger time has passed are hidden but stay in the store,
        // while repeating entries are kept whatever their time; with now at 1000, a NONE entry due
        // at 900 is dropped and one due at 1000 is kept.
        return store.list()
            .filterNot { entry -> entry.triggerAtEpochMillis < now && entry.repeatInterval == ScheduledTaskRepeatInterval.NONE }
    }

    override fun cancel(taskId: String): Boolean {
        cancelScheduledTaskAlarm(context, alarmManager, taskId)
        return store.remove(taskId)
    }

    override fun cancelAll(): Int {
        // The snapshot is taken before clear, so the count includes past one-shot entries that
        // list() would hide.
        val all = store.list()
        all.forEach { entry -> cancelScheduledTaskAlarm(context, alarmManager, entry.id) }
        store.clear()
        return all.size
    }

    override fun update(entry: ScheduledTaskEntry): ScheduledTaskEntry? {
        // The old alarm and stored entry are removed first, so if schedule returns null the task
        // stays removed.
        cancel(entry.id)
        return schedule(entry)
    }
}
