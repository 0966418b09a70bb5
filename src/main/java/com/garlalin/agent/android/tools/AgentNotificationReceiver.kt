package com.garlalin.agent.android.tools

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Alarm target of AndroidNotificationService.schedule: posts the scheduled notification.
 */
class AgentNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val id = intent?.getStringExtra(EXTRA_NOTIFICATION_ID) ?: return
        val notification = NotificationCompat.Builder(context, AGENT_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(intent.getStringExtra(EXTRA_NOTIFICATION_TITLE).orEmpty())
            .setContentText(intent.getStringExtra(EXTRA_NOTIFICATION_BODY).orEmpty())
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id.hashCode(), notification)
    }
}
