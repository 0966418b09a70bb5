/*
 * Runs the schedule_task and notification tools against Robolectric's AlarmManager and
 * NotificationManager. A tool call schedules an alarm, and the test fires it and idles the main
 * looper. It then checks the posted notification and any rescheduled alarm. Each test grants
 * notification permission first so the alarm's notification can be posted.
 */
package com.garlalin.agent.android.tools

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleTaskToolTest {
    @Test
    fun dailyTaskAlarmFiresANotificationAndComesBackTheNextDayUntilCancelled() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(ScheduleTaskTool(AndroidScheduledTaskService(app))))

        executor.call("schedule_task", """{"action":"schedule","task_id":"t1","title":"Water the plants","body":"Balcony","date":"2030-05-01T08:00:00Z","repeat_interval":"daily"}""").ok()
        assertTrue(executor.call("schedule_task", """{"action":"list"}""").ok().contains("Water the plants [id: t1]"))
        val first = alarms.scheduledAlarms.single()
        // The trigger time is the requested instant in UTC epoch milliseconds: 1,903,852,800
        // seconds times 1,000.
        assertEquals(1_903_852_800_000L, first.triggerAtTime)

        alarms.fireAlarm(first)
        // Firing only dispatches the alarm's intent; idling the main looper runs the queued work
        // that posts the notification and reschedules.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Water the plants", shadowOf(posted).contentTitle)
        // A daily repeat re-arms a single alarm exactly 86,400,000 ms, one day, after the first
        // trigger instead of adding a second alarm.
        assertEquals(first.triggerAtTime + 86_400_000L, alarms.scheduledAlarms.single().triggerAtTime)

        executor.call("schedule_task", """{"action":"cancel","task_id":"t1"}""").ok()
        // Cancelling removes the pending alarm as well as the listed task.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("No scheduled tasks.", executor.call("schedule_task", """{"action":"list"}""").ok())
    }

    @Test
    fun notificationToolAlarmPostsTheNotification() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(NotificationTool(AndroidNotificationService(app))))

        executor.call("notification", """{"action":"schedule","title":"Tea","body":"Brewed","delay_seconds":60,"notification_id":"n1"}""").ok()
        assertTrue(executor.call("notification", """{"action":"list"}""").ok().contains("Tea: Brewed [id: n1]"))
        // The 60-second delay is not waited out; the one scheduled alarm is fired directly.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Brewed", shadowOf(posted).contentText)
    }
}
