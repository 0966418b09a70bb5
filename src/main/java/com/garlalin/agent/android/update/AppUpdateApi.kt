package com.garlalin.agent.android.update

/**
 * Fetches the latest release information the server publishes for one platform.
 */
interface AppUpdateApi {
    suspend fun fetch(platform: String): AppUpdateInfo
}
