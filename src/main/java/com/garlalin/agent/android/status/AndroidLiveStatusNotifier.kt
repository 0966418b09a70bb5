package com.garlalin.agent.android.status

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * An ongoing notification listing the running turns; it is removed when no turn runs.
 */
class AndroidLiveStatusNotifier(context: Context) : LiveStatusNotifier {
    private val context = context.applicationContext
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    override fun submit(snapshot: LiveStatusSnapshot) {
        if (!snapshot.isActive) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Agent Activity", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows the chats the agent is working on"
            },
        )
        val turns = snapshot.turns
        val title = if (turns.size == 1) turns.first().title else "${turns.size} chats running"
        val lines = turns.map { turn ->
            val queued = if (turn.pendingCount > 0) " (+${turn.pendingCount} queued)" else ""
            "${turn.title}: ${turn.status}$queued"
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(if (turns.size == 1) turns.first().status else lines.joinToString("; "))
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "agent_live_status"
        const val NOTIFICATION_ID = 4201
    }
}
