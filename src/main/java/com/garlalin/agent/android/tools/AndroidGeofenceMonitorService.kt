/*
 * Registers and removes Play services geofences for GeofenceEntry records, with all transitions
 * delivered through one mutable broadcast PendingIntent carrying GEOFENCE_TRANSITION_ACTION. arm
 * builds a never-expiring circular geofence keyed by the entry id and reports success or a
 * readable message instead of throwing. disarm removes geofences by id and ignores failures, and
 * sync re-arms every armed entry once foreground location is granted. Each Play services Task is
 * passed to await before the method returns.
 */
package com.garlalin.agent.android.tools

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.garlalin.agent.android.state.GeofenceEntry
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class AndroidGeofenceMonitorService(
    private val context: Context,
) : GeofenceMonitorService {
    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)

    @androidx.annotation.RequiresPermission(
        anyOf = [
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ],
    )
    override suspend fun arm(entry: GeofenceEntry): GeofenceArmResult {
        // Without foreground location the request is not attempted, and the caller gets a message
        // rather than an exception.
        if (!hasForegroundLocationPermission(context)) {
            return GeofenceArmResult(
                armed = false,
                message = "Foreground location permission is not granted.",
            )
        }

        // The entry id becomes the request id, which is what disarm later passes to
        // removeGeofences; the radius is narrowed to Float for the builder.
        val geofence = Geofence.Builder()
            .setRequestId(entry.id)
            .setCircularRegion(entry.latitude, entry.longitude, entry.radius.toFloat())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(transitionTypes(entry.triggerOn))
            .build()

        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()

        return try {
            await(geofencingClient.addGeofences(request, geofencePendingIntent(context)))
            GeofenceArmResult(
                armed = true,
                message = if (hasBackgroundLocationPermission(context)) {
                    null
                } else {
                    "Background location is not granted, so triggers may pause when the app is not in use."
                },
            )
        } catch (throwable: Throwable) {
            GeofenceArmResult(
                armed = false,
                message = "Failed to arm geofence: ${throwable.message ?: throwable}",
            )
        }
    }

    override suspend fun disarm(ids: Collection<String>) {
        if (ids.isEmpty()) {
            return
        }

        // Removal errors are swallowed, so disarm never tells the caller whether the ids were
        // registered or removed.
        runCatching {
            await(geofencingClient.removeGeofences(ids.toList()))
        }
    }

    @androidx.annotation.RequiresPermission(
        anyOf = [
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ],
    )
    override suspend fun sync(entries: List<GeofenceEntry>) {
        if (!hasForegroundLocationPermission(context)) {
            return
        }

        // Each arm result is discarded, so an entry that fails to re-arm raises no error here.
        entries
            .filter(GeofenceEntry::isArmed)
            .forEach { arm(it) }
    }
}

/**
 * "enter" and "exit" watch one transition; anything else ("both") watches both.
 */
internal fun transitionTypes(triggerOn: String): Int = when (triggerOn) {
    "enter" -> Geofence.GEOFENCE_TRANSITION_ENTER
    "exit" -> Geofence.GEOFENCE_TRANSITION_EXIT
    else -> Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT
}

/**
 * One broadcast for all geofences of the app; Play services fills in the transition, so the
 * intent must stay mutable.
 */
internal fun geofencePendingIntent(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
        context,
        0,
        Intent(GEOFENCE_TRANSITION_ACTION).setPackage(context.packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

internal const val GEOFENCE_TRANSITION_ACTION = "com.garlalin.agent.android.GEOFENCE_TRANSITION"
