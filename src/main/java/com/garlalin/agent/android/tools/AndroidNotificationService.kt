/*
 * Schedules local notifications as exact alarms that later broadcast to AgentNotificationReceiver,
 * and records each one in a NotificationStore. The PendingIntent request code is the hash of the
 * notification id, which lets cancel rebuild a matching intent without keeping the original.
 * Scheduling returns null and does nothing when notificationsEnabled is false.
 */
package com.garlalin.agent.android.tools

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.garlalin.agent.android.state.NotificationStore
import com.garlalin.agent.android.state.ScheduledNotificationRecord

import java.util.UUID

import kotlin.math.max

class AndroidNotificationService(
    private val context: Context,
    private val store: NotificationStore = notificationStoreFor(context),
) : NotificationService {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    override fun schedule(
        title: String,
        body: String,
        delaySeconds: Int,
        notificationId: String?,
    ): ScheduledNotificationRecord? {
        if (!notificationsEnabled(context)) {
            return null
        }
        createNotificationChannel()
        // A blank or missing id gets a random UUID. Reusing an id yields the same request code, so
        // the earlier alarm is replaced and FLAG_UPDATE_CURRENT updates its extras.
        val id = notificationId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        // The delay is raised to at least one second, so 0 or -5 fires about 1000 ms from now.
        val scheduledAt = System.currentTimeMillis() + (max(delaySeconds, 1) * 1_000L)
        val intent =
            Intent(context, AgentNotificationReceiver::class.java).apply {
                putExtra("notification_id", id)
                putExtra("notification_title", title)
                putExtra("notification_body", body)
            }
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // RTC_WAKEUP uses wall-clock time and wakes the device, and this variant still fires while
        // the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledAt, pendingIntent)
        val record = ScheduledNotificationRecord(id, title, body, scheduledAt)
        store.upsert(record)
        return record
    }

    /**
     * Past entries are hidden here but stay in the store.
     */
    override fun list(): List<ScheduledNotificationRecord> =
        store.list().filter { it.scheduledAtEpochMillis >= System.currentTimeMillis() }

    override fun cancel(notificationId: String): Boolean {
        // Extras are omitted because PendingIntent matching ignores them; the same component and
        // request code find the intent that schedule created.
        val intent = Intent(context, AgentNotificationReceiver::class.java)
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                notificationId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
        return store.remove(notificationId)
    }

    /**
     * Registering a channel whose id already exists creates no duplicate, so this can run on every
     * schedule.
     */
    private fun createNotificationChannel() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel =
            NotificationChannel(
                "agent_runtime_notifications",
                "Agent Notifications",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Local notifications scheduled by the Android agent runtime"
            }
        manager.createNotificationChannel(channel)
    }
}
