package com.garlalin.agent.android.update

/**
 * Keeps the user's update choices, which survive restarts.
 */
interface AppUpdatePreferencesStore {
    fun snapshot(): AppUpdatePreferences

    fun saveSkippedVersion(version: String)
}
