/*
 * Turns a geofence broadcast into notifications. It decodes the event, maps enter and exit to
 * text, records each triggering geofence in the JSON file store and posts an immediate
 * notification for every geofence the store returns an entry for. An event with an error, or with
 * any other transition kind, ends before the store is opened.
 */
package com.garlalin.agent.android.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garlalin.agent.android.state.JsonFileGeofenceStore
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.io.File

/**
 * Target of geofencePendingIntent (GEOFENCE_TRANSITION_ACTION): records the transition on each
 * triggered geofence and shows its task description through the notification service.
 */
class GeofenceTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or one that fromIntent gives null for, ends the receive with nothing
        // recorded.
        val event = intent?.let(GeofencingEvent::fromIntent) ?: return
        if (event.hasError()) return
        // Dwell and every other transition return here, so only enter and exit reach the store.
        val transition = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "enter"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
            else -> return
        }
        val store = JsonFileGeofenceStore(File(context.filesDir, "data/geofences.json"))
        val notifications = AndroidNotificationService(context)
        // A geofence that recordTrigger returns null for gets no notification. Every other one
        // uses the notificationId geofence-<id> for its entry each time it triggers.
        event.triggeringGeofences.orEmpty().forEach { geofence ->
            val entry = store.recordTrigger(geofence.requestId, transition) ?: return@forEach
            notifications.schedule(
                title = entry.name,
                body = entry.taskDescription,
                delaySeconds = 0,
                notificationId = "geofence-${entry.id}",
            )
        }
    }
}
