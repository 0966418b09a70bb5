/*
 * Geofence monitor for runtimes without geofencing: arming reports failure with a reason message,
 * while disarming and syncing accept their input and do nothing.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.GeofenceEntry

class NoOpGeofenceMonitorService : GeofenceMonitorService {
    override suspend fun arm(entry: GeofenceEntry): GeofenceArmResult {
        return GeofenceArmResult(false, "Geofencing is unavailable in this runtime.")
    }

    override suspend fun disarm(ids: Collection<String>) = Unit

    override suspend fun sync(entries: List<GeofenceEntry>) = Unit
}
