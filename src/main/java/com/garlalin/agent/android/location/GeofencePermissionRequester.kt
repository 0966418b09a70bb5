package com.garlalin.agent.android.location

/**
 * Asks the user for location permissions; null when no screen can ask right now.
 */
interface GeofencePermissionRequester {
    suspend fun requestPermissions(): GeofencePermissionStatus?
}

data class GeofencePermissionStatus(
    val foregroundGranted: Boolean,
    val backgroundGranted: Boolean
)
