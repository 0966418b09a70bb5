/*
 * Location provider that never has a fix; every request returns null.
 */
package com.garlalin.agent.android.tools

class NoOpCurrentLocationService : CurrentLocationService {
    override suspend fun getCurrentLocation(): CurrentLocationSnapshot? = null
}
