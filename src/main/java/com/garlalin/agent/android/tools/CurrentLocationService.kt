/*
 * Supplies the device's current position, or null when none can be obtained.
 */
package com.garlalin.agent.android.tools

interface CurrentLocationService {
    suspend fun getCurrentLocation(): CurrentLocationSnapshot?
}
