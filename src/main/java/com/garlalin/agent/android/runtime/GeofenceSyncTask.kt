package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.JsonFileGeofenceStore
import com.garlalin.agent.android.tools.GeofenceMonitorService

/**
 * Pushes the geofences held in the store to the on-device
 * GeofenceMonitorService. Failures are ignored.
 */
internal class GeofenceSyncTask(
    private val geofenceMonitorService: GeofenceMonitorService,
    private val geofenceStore: JsonFileGeofenceStore,
) {
    suspend operator fun invoke() {
        // A failure in list() skips sync entirely, so the service keeps its previous geofences
        // rather than receiving an empty set.
        runCatching {
            val entries = geofenceStore.list()
            geofenceMonitorService.sync(entries)
        }
    }
}
