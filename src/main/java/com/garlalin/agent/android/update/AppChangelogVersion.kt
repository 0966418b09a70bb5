package com.garlalin.agent.android.update

/**
 * One released version with its list of changes.
 */
data class AppChangelogVersion(
    val version: String,
    val changes: List<String> = emptyList(),
)
