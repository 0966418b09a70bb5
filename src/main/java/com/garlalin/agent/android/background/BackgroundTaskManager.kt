/*
 * Schedules two inexact repeating broadcasts for this app's package, a heartbeat every 15 minutes
 * and a sync every 30, and cancels them. registerTasks and cancelAll each rebuild the
 * PendingIntent from the same action and request code pair. That match is what lets cancelAll find
 * and remove the alarms that registerTasks set.
 */
package com.garlalin.agent.android.background

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Manages periodic background tasks for Spectrion.
 * Uses AlarmManager to schedule repeating broadcasts.
 */
object BackgroundTaskManager {

    private const val ACTION_HEARTBEAT = "com.garlalin.agent.android.HEARTBEAT"
    private const val ACTION_SYNC = "com.garlalin.agent.android.SYNC"

    internal const val HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L  // 15 minutes
    private const val SYNC_INTERVAL_MS = 30 * 60 * 1000L       // 30 minutes

    fun registerTasks(context: Context) {
        // If the alarm service is unavailable or is not an AlarmManager, this returns silently and
        // no alarm is scheduled.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Heartbeat broadcast
        scheduleRepeating(context, am, ACTION_HEARTBEAT, HEARTBEAT_INTERVAL_MS, requestCode = 1001)

        // Sync broadcast
        scheduleRepeating(context, am, ACTION_SYNC, SYNC_INTERVAL_MS, requestCode = 1002)
    }

    fun cancelAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        cancelAlarm(context, am, ACTION_HEARTBEAT, requestCode = 1001)
        cancelAlarm(context, am, ACTION_SYNC, requestCode = 1002)
    }

    private fun scheduleRepeating(context: Context, am: AlarmManager, action: String, intervalMs: Long, requestCode: Int) {
        val intent = Intent(action).setPackage(context.packageName)
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for the same action and request
        // code. A second registerTasks call therefore replaces the alarm rather than adding
        // another.
        val pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // ELAPSED_REALTIME does not wake the device, and the system may shift deliveries. The
        // first delivery is one interval after the call, e.g. about 15 minutes after registration
        // for the heartbeat.
        am.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + intervalMs,
            intervalMs,
            pending
        )
    }

    private fun cancelAlarm(context: Context, am: AlarmManager, action: String, requestCode: Int) {
        val intent = Intent(action).setPackage(context.packageName)
        // The action, package and request code must equal those used when scheduling, or cancel
        // will not match the alarm.
        val pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        am.cancel(pending)
    }
}
