package com.garlalin.agent.android.tools

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garlalin.agent.android.state.JsonFileNotificationStore
import com.garlalin.agent.android.state.NotificationStore
import com.garlalin.agent.android.state.ScheduledNotificationRecord
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

internal const val AGENT_NOTIFICATION_CHANNEL_ID = "agent_runtime_notifications"

internal const val EXTRA_NOTIFICATION_ID = "notification_id"

internal const val EXTRA_NOTIFICATION_TITLE = "notification_title"

internal const val EXTRA_NOTIFICATION_BODY = "notification_body"

internal fun ScheduledNotificationRecord.formattedSchedule(): String =
    runCatching {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(scheduledAtEpochMillis))
    }.getOrElse { scheduledAtEpochMillis.toString() }

internal fun notificationsEnabled(context: Context): Boolean {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
    // The runtime permission only exists from Android 13 (API 33) on.
    return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
}

internal fun notificationStoreFor(context: Context): NotificationStore =
    JsonFileNotificationStore(File(context.filesDir, "data/notifications.json"))
