package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.GeofenceEntry

/**
 * Hook for binding persistent geofence definitions to a background monitoring service.
 */
interface GeofenceMonitorService {
    /** Reconciles the full set of active configured geofences. */
    suspend fun sync(entries: List<GeofenceEntry>)

    /** Arms a single geofence registration. */
    suspend fun arm(entry: GeofenceEntry): GeofenceArmResult

    /** Disarms and removes the given geofence registration IDs. */
    suspend fun disarm(ids: Collection<String>)
}
