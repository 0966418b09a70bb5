package com.garlalin.agent.android.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Push Notification Manager for Spectrion Android.
 *
 * Handles:
 * - Push token registration with Spectrion backend
 * - Building and displaying notifications for agent messages,
 *   proactive alerts, background channel messages, and system events.
 * - Deep linking from notifications to specific chats
 */
class PushManager(private val context: Context) {

    /**
     * The cast is non-null, so construction throws if the service is missing.
     */
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        // Notification channel IDs
        const val CHANNEL_AGENT = "agent_messages"
        const val CHANNEL_ALERTS = "proactive_alerts"
        const val CHANNEL_SYSTEM = "system"
        const val CHANNEL_CHANNELS = "channel_messages"
    }

    /**
     * Channels are created on every construction. An existing channel ID is not recreated, and its
     * importance is not raised by later calls.
     */
    init {
        createChannels()
    }

    // ══════════════════════════════════════════════════════════════════
    //  NOTIFICATION CHANNELS (created eagerly on init)
    // ══════════════════════════════════════════════════════════════════

    private fun createChannels() {
        val channels = listOf(
            NotificationChannel(
                CHANNEL_AGENT,
                "Agent Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Messages from your AI agent" },
            NotificationChannel(
                CHANNEL_ALERTS,
                "Proactive Alerts",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Background tool alerts and monitoring" },
            NotificationChannel(
                CHANNEL_SYSTEM,
                "System",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "System notifications and updates" },
            NotificationChannel(
                CHANNEL_CHANNELS,
                "Channel Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Messages from connected channels (Telegram, etc.)" },
        )
        channels.forEach { notificationManager.createNotificationChannel(it) }
    }

    // ══════════════════════════════════════════════════════════════════
    //  NOTIFICATION DISPLAY
    // ══════════════════════════════════════════════════════════════════

    /**
     * Show a notification.
     *
     * @param title  Notification title
     * @param body   Body text
     * @param channel  Notification channel (defaults to [CHANNEL_AGENT])
     * @param notificationId  Unique ID for this notification (generated from the current time if omitted)
     */
    fun showNotification(
        title: String,
        body: String,
        channel: String = CHANNEL_AGENT,
        notificationId: Int = System.currentTimeMillis().toInt()
    ) {
        // On Android 8 and later the channel's importance decides alerting, and setPriority
        // matters only on older versions.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Reusing an ID replaces the earlier notification. The default ID is the millisecond clock
        // cut to Int, so it can be negative, and calls in the same millisecond replace each other.
        notificationManager.notify(notificationId, builder.build())
    }

    // ══════════════════════════════════════════════════════════════════
    //  TOKEN REGISTRATION
    // ══════════════════════════════════════════════════════════════════

    /**
     * Register a push token with the Spectrion backend.
     *
     * @param token  The push token string
     * @param authToken  The Bearer auth token for the API; nothing is sent if null or blank
     * @param serverBaseUrl  Base URL of the Spectrion backend
     */
    fun registerToken(token: String, authToken: String?, serverBaseUrl: String) {
        // A null or blank auth token skips registration entirely.
        if (authToken.isNullOrBlank()) return
        // Every failure is swallowed, including NetworkOnMainThreadException when called from the
        // main thread, so the caller gets no signal that nothing was sent.
        try {
            // serverBaseUrl is concatenated as-is, so a trailing slash gives a double slash in the
            // path.
            val url = URL("$serverBaseUrl/v1/push/register")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $authToken")
            conn.doOutput = true
            conn.outputStream.use { os ->
                val body = JSONObject()
                    .put("token", token)
                    .put("platform", "android")
                    .toString()
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            // Reading responseCode sends the request and blocks until it answers, and the status
            // is not checked.
            conn.responseCode // Trigger the request
        } catch (_: Exception) { }
    }

    // ══════════════════════════════════════════════════════════════════
    //  NOTIFICATION PAYLOAD HANDLING
    // ══════════════════════════════════════════════════════════════════

    /**
     * Parse and display an incoming push notification.
     *
     * @param data The data payload from the push message
     * @return Optional deep link URI to open (e.g. "spectrion://chat/xyz"), or null
     */
    fun handlePushPayload(data: Map<String, String>): String? {
        // Without a "type" key, nothing is shown and null is returned.
        val type = data["type"] ?: return null
        // A missing title falls back to "Spectrion" and a missing body to empty text.
        val title = data["title"] ?: "Spectrion"
        val body = data["body"] ?: ""

        when (type) {
            "message" -> {
                showNotification(title, body, CHANNEL_AGENT)
                val conversationId = data["conversation_id"]
                // The ID is inserted without encoding, and there is no link when conversation_id
                // is absent.
                return conversationId?.let { "spectrion://chat/$it" }
            }
            "alert" -> {
                showNotification(title, body, CHANNEL_ALERTS)
                return null
            }
            "channel" -> {
                showNotification(title, body, CHANNEL_CHANNELS)
                val channelId = data["channel_id"]
                return channelId?.let { "spectrion://channel/$it" }
            }
            "update" -> {
                showNotification(title, body, CHANNEL_SYSTEM)
                // Update pushes always link to settings, whatever the payload holds.
                return "spectrion://settings/update"
            }
            else -> {
                // Unknown types still show, on the agent channel, with no link.
                showNotification(title, body)
                return null
            }
        }
    }
}
