package com.garlalin.agent.android.update

/**
 * No version is skipped by default.
 */
data class AppUpdatePreferences(
    val skippedVersion: String? = null,
)
